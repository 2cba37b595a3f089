package app.agent;

import app.core.ResultCallback;
import app.core.ServiceContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One preload request of the page: the items still to load, the headers of those loaded (keyed by
 * URL) and whether the page has had its answer.
 */
public class PreloadBatch {

    public ServiceContext service;
    public Integer callbackId;
    public List<PreloadItem> items = new ArrayList<>();
    public Map<String, Map<String, String>> headers = new HashMap<>();
    public boolean completed;


    public PreloadBatch(ServiceContext service, Integer callbackId) {
        this.service = service;
        this.callbackId = callbackId;
    }


    /**
     * Fails the batch with message, unless it already has its answer, so the page is answered only
     * once.
     */
    public synchronized void fail(PreloadItem item, String message) {
        if (this.completed) {
            return;
        }
        this.completed = true;
        ResultCallback callback = this.service.callback;
        if (callback != null) {
            callback.sendResult(new AgentResult(false, this.callbackId, message, this.headers));
        }
    }

}
