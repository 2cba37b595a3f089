/*
 * Runs a long-lived loop that drains one shared queue of the ServiceContext and hands each entry
 * to the ExecutorService as its own task. Mode 0 drains commandQueue into CommandRequestTask
 * objects, and every other mode drains preloadQueue into PreloadTask objects. Each pass collects
 * whatever is queued and submits it in order, or sleeps half a second when nothing was queued. The
 * loop ends when another thread clears running or when the dispatching thread is interrupted.
 */
package app.command;

import app.agent.AgentCommand;
import app.agent.PreloadItem;
import app.core.ServiceContext;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class CommandDispatcher implements Runnable {

    public ServiceContext manager = null;

    public ExecutorService executor = null;
    /**
     * Set to true when run starts. Another thread clears it to stop the loop after the current
     * pass, and volatile makes that write visible to the dispatching thread.
     */
    public volatile boolean running = false;

    // command = 0
    // preload = 1
    public final int mode;


    public CommandDispatcher(ExecutorService executor, ServiceContext manager, int mode) {
        this.mode = mode;
        this.executor = executor;
        this.manager = manager;
    }


    @Override
    public void run() {

        // Only 0 selects commands. The default branch handles 1 and any other value as preload.
        switch (this.mode) {
        case 0:

            this.running = true;
            while (this.running) {

                ServiceContext context = this.manager;
                ArrayList<AgentCommand>   commands = null;
                // Everything queued at this moment is collected first, then submitted in queue
                // order. An interrupt during poll restores the interrupt flag and ends the loop
                // once what was collected is submitted.
                while (context.commandQueue.peek() != null) {
                    if (commands == null) {
                        commands = new ArrayList<>();
                    }
                    try {
                        commands.add(context.commandQueue.poll(3L, TimeUnit.SECONDS));
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        this.running = false;
                        break;
                    }
                }
                if (commands != null) {

                    for (AgentCommand command : commands) {
                        // Each command becomes an independent task, so commands submitted in queue
                        // order may still finish in any order on the pool.
                        this.executor.execute(new CommandRequestTask(command, this.manager));
                    }
                } else {

                    // Queue empty, so wait a half second and then try again
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        // Leaves the while loop with running still true; the restored interrupt
                        // flag is what records the stop.
                        break;
                    }
                }
            }
            break;

        default:
            this.running = true;
            while (this.running) {

                ServiceContext context = this.manager;
                ArrayList<PreloadItem>   items = null;
                // Same collect-then-submit pass as the command branch, applied to preload items.
                while (context.preloadQueue.peek() != null) {
                    if (items == null) {
                        items = new ArrayList<>();
                    }
                    try {
                        items.add(context.preloadQueue.poll(3L, TimeUnit.SECONDS));
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        this.running = false;
                        break;
                    }
                }
                if (items != null) {

                    for (PreloadItem item : items) {
                        this.executor.execute(new PreloadTask(item, this.manager));
                    }
                } else {

                    // Queue empty, so wait a half second and then try again
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            break;
        }

    }

}
