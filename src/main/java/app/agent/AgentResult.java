package app.agent;

import java.util.Map;

/**
 * The answer sent back to the page: whether the call succeeded, the callbackId it answers, the
 * data (a value or a message) and, for fetches, the response headers keyed by URL.
 */
public class AgentResult {

    public boolean success;
    public Integer callbackId;
    public String data;
    public Map<String, Map<String, String>> headers;


    public AgentResult() {
    }


    public AgentResult(boolean success, Integer callbackId, String data, Map<String, Map<String, String>> headers) {
        this.success = success;
        this.callbackId = callbackId;
        this.data = data;
        this.headers = headers;
    }

}
