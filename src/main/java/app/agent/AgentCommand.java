package app.agent;

import java.util.HashMap;

/**
 * One request from the page, queued for a command thread. The command names the work, the action
 * refines it, and the callbackId (when present) tells where the answer goes.
 */
public class AgentCommand {

    public String command;
    public String action;
    public Integer callbackId;
    public HashMap<String, String> params;


    public AgentCommand(String command, Integer callbackId, HashMap<String, String> params) {
        this.command = command;
        this.callbackId = callbackId;
        this.params = params;
    }


    public AgentCommand(String command, String action, Integer callbackId, HashMap<String, String> params) {
        this.command = command;
        this.action = action;
        this.callbackId = callbackId;
        this.params = params;
    }

}
