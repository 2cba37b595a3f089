package app.core;

import app.agent.AgentCommand;
import app.agent.PreloadItem;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The bridge together with the queues the dispatchers drain, the command handler and the callback
 * that answers the page.
 */
public class ServiceContext extends TestNavBridge {

    public BlockingQueue<AgentCommand> commandQueue = new LinkedBlockingQueue<>();
    public BlockingQueue<PreloadItem> preloadQueue = new LinkedBlockingQueue<>();
    public CommandHandler handler;
    public ResultCallback callback;


    public ServiceContext() {
    }

}
