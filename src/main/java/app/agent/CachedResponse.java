package app.agent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A fetched response as kept in the cache: status, body and headers, plus flags telling where it
 * came from and whether its body has been decoded.
 */
public class CachedResponse implements Serializable {

    public int responseCode;
    public byte[] body;
    public long contentLength;
    public Map<String, String> headers = new HashMap<>();
    public String etag;
    public String lastModified;
    public String path;
    public String sourceUrl;
    public boolean extracted;
    public boolean stale;
    public boolean decrypted;
    public boolean encrypted;


    /**
     * Sets the body and its length; a null body has length 0.
     */
    public void setBody(byte[] body) {
        this.body = body;
        this.contentLength = body == null ? 0 : body.length;
    }


    /**
     * Stores each header with its values joined by ", ", and takes the ETag and Last-Modified
     * values from them, whatever the case of the header names.
     */
    public void setHeaders(Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            String name = header.getKey();
            String value = String.join(", ", header.getValue());
            this.headers.put(name, value);
            if (name == null) {
                continue;
            }
            if (name.equalsIgnoreCase("ETag")) {
                this.etag = value;
            } else if (name.equalsIgnoreCase("Last-Modified")) {
                this.lastModified = value;
            }
        }
    }


    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

}
