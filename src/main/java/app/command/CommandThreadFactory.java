/*
 * Creates the non-daemon, normal-priority threads of the command pool, naming each
 * COMMAND-<factory number>-<thread number>.
 */
package app.command;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Factory for a thread pool used by the application for processing commands.
 */
public class CommandThreadFactory implements ThreadFactory {

    /**
     * Shared by every instance, so the second factory created names its threads COMMAND-2-1,
     * COMMAND-2-2 and so on.
     */
    public static final AtomicInteger poolNumber = new AtomicInteger(1);
    public final ThreadGroup group;
    public final AtomicInteger threadNumber = new AtomicInteger(1);
    public final String namePrefix;

    public CommandThreadFactory() {
        SecurityManager s = System.getSecurityManager();
        // New threads join the security manager's group when one is installed, otherwise the group
        // of the thread that built the factory.
        this.group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
        this.namePrefix = "COMMAND-" + poolNumber.getAndIncrement() + "-";
    }


    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(this.group, runnable, this.namePrefix + this.threadNumber.getAndIncrement(), 0);

        // Daemon status and priority are inherited from the creating thread, so both are reset
        // here. Non-daemon threads keep the JVM running while they live.
        if (thread.isDaemon()) {
            thread.setDaemon(false);
        }
        if (thread.getPriority() != Thread.NORM_PRIORITY) {
            thread.setPriority(Thread.NORM_PRIORITY);
        }

        return thread;
    }

}
