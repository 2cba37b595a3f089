/*
 * Creates the non-daemon, normal-priority threads of the preload pool, named PRELOAD-<factory
 * number>-<thread number>, which PreloadTask leaves unchanged.
 */
package app.command;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Factory for a thread pool used by the application for processing preloads.
 */
public class PreloadThreadFactory implements ThreadFactory {

    /**
     * Counts factories of this class only, independent of CommandThreadFactory, so the first pool
     * of each kind uses number 1.
     */
    public static final AtomicInteger poolNumber = new AtomicInteger(1);
    public final ThreadGroup group;
    public final AtomicInteger threadNumber = new AtomicInteger(1);
    public final String namePrefix;

    public PreloadThreadFactory() {
        SecurityManager s = System.getSecurityManager();
        // Uses the security manager's group when one is installed, otherwise the constructing
        // thread's group.
        this.group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
        this.namePrefix = "PRELOAD-" + poolNumber.getAndIncrement() + "-";
    }


    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(this.group, r, this.namePrefix + this.threadNumber.getAndIncrement(), 0);

        // Resets the daemon status and priority that new threads inherit from their creator.
        if (t.isDaemon()) {
            t.setDaemon(false);
        }
        if (t.getPriority() != Thread.NORM_PRIORITY) {
            t.setPriority(Thread.NORM_PRIORITY);
        }

        return t;
    }

}
