/*
 * Loads one PreloadItem of a PreloadBatch through the handler's GET and reports the batch outcome.
 * Each successful item records its headers in the batch and removes itself. The task that removes
 * the last item sends one success result with all headers and marks the batch completed. An
 * invalid URL or a non-200 response passes the item to batch.fail instead, and tasks for an
 * already completed batch do nothing.
 */
package app.command;

import app.agent.AgentResult;
import app.agent.CachedResponse;
import app.agent.PreloadBatch;
import app.agent.PreloadItem;
import app.agent.UrlRule;
import app.core.CommandHandler;
import app.core.ResultCallback;
import app.core.ServiceContext;
import app.core.TestNavBridge;

import java.net.MalformedURLException;
import java.net.URL;

public class PreloadTask implements Runnable {

    public PreloadItem item;
    public ServiceContext manager;


    public PreloadTask(PreloadItem item, ServiceContext manager) {
        this.item = item;
        this.manager = manager;
    }


    /**
     * Equality and the hash use only the item, so tasks for equal items compare equal whatever
     * their context.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        } else if (this.getClass() != obj.getClass()) {
            return false;
        } else {

            PreloadTask that = (PreloadTask) obj;

            if (this.item == null) {
                if (that.item != null) {
                    return false;
                }
            } else if (!this.item.equals(that.item)) {
                return false;
            }
        }
        return true;
    }


    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + (this.item == null ? 0 : this.item.hashCode());
        return result;
    }


    @Override
    public void run() {

        // Renames threads not already named PRELOAD to PRELOAD-1 or PRELOAD-2 by id parity;
        // threads from PreloadThreadFactory keep their names.
        if (!Thread.currentThread().getName().startsWith("PRELOAD")) {
            long    threadCount = (Thread.currentThread().getId() % 2) + 1;
            Thread.currentThread().setName("PRELOAD-" + threadCount);
        }

        CommandHandler handler = this.manager.handler;
        // Skips all work once the batch is marked completed.
        if (!this.item.batch.completed) {
            TestNavBridge bridge = handler.bridge;
            URL url = null;
            URL targetUrl;
            try {
                url = new URL(this.item.url);
                // Only the path of the item URL is appended to the base URL for the active
                // protocol, dropping any query. This target only picks the rule, while the request
                // below goes to item.url itself.
                targetUrl = bridge.useHttp ? new URL(bridge.getHttpBaseUrl() + url.getPath()) : new URL(bridge.getHttpsBaseUrl() + url.getPath());
            } catch (MalformedURLException e) {
                String baseUrl = bridge.useHttp ? bridge.getHttpBaseUrl() : bridge.getHttpsBaseUrl();
                // url is still null when item.url itself could not be parsed, so the log shows
                // Invalid for the constructed part.
                CommandHandler.LOGGER.error("Invalid url in processPreloadItem.  Provided : {}, constructed : {}, error : {}",
                        this.item.url, baseUrl + (url == null ? "Invalid" : url.getPath()), e.getMessage());
                this.item.batch.fail(this.item, "Invalid url : " + this.item.url);
                return;
            }

            UrlRule rule = bridge.connectionSettings.getRule(targetUrl.toString());
            CachedResponse response = handler.sendGet(this.item.url, rule, 2);
            this.item.headers = response.headers;
            if (response.responseCode == 200) {
                PreloadBatch batch = this.item.batch;
                // Locking the batch makes the header update, the removal and the completion check
                // atomic across pool threads, so only one task can see the list empty and send the
                // result.
                synchronized (batch) {
                    batch.headers.put(this.item.url, this.item.headers);
                    batch.items.remove(this.item);
                    // Report completion once the last item of the batch has loaded
                    if (!batch.completed && batch.items.size() == 0) {
                        AgentResult result = new AgentResult(true, batch.callbackId, "Preload successfully completed", batch.headers);
                        ResultCallback callback = batch.service.callback;
                        // Without a callback the batch is still marked completed, but no result is
                        // sent.
                        if (callback != null) {
                            callback.sendResult(result);
                        }
                        batch.completed = true;
                    }
                    return;
                }
            }

            // Falls back to "General error" if the body cannot be decoded, for example when it is
            // null.
            String message = "General error";
            try {
                message = new String(response.body, "UTF-8");
            } catch (Exception ignored) {
            }
            this.item.batch.fail(this.item, message);
        }

    }


}
