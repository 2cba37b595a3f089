package app.agent;

import java.util.Map;

/**
 * One URL of a preload batch, with the response headers once it has loaded.
 */
public class PreloadItem {

    public PreloadBatch batch;
    public String url;
    public Map<String, String> headers;


    public PreloadItem(PreloadBatch batch, String url) {
        this.batch = batch;
        this.url = url;
    }

}
