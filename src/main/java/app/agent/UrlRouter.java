package app.agent;

import java.net.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The whitelist: URL key patterns mapped to the remote URL and key they are fetched with, plus the
 * proxies used for outgoing requests. The page thread writes it while the http server threads read
 * it, so the entry methods are synchronized.
 */
public class UrlRouter {

    public static final Logger LOG = LoggerFactory.getLogger(UrlRouter.class);

    public Proxy proxy;
    public Proxy systemProxy;

    /**
     * urlKey regex -> rule on its remote url and key, in the order the entries were added.
     */
    public final Map<String, UrlRule> entries = new LinkedHashMap<>();
    public String remoteServerUrl;


    /**
     * Adds or replaces the entry for urlKey. A null or "null" key is stored as "", meaning plain
     * bodies.
     */
    public synchronized void addEntry(String urlKey, String remoteUrl, String base64Key) {
        if (base64Key == null || base64Key.equals("null")) {
            base64Key = "";
        }
        this.entries.put(urlKey, new UrlRule(remoteUrl, base64Key));
    }


    public synchronized void clear() {
        this.entries.clear();
    }


    public synchronized void setRemoteServerUrl(String remoteServerUrl) {
        this.remoteServerUrl = remoteServerUrl;
    }


    /**
     * The rule of the first entry whose pattern is found in url. Without one, a rule on the remote
     * server url with no key when that url is set, else null.
     */
    public synchronized UrlRule getRule(String url) {
        for (Map.Entry<String, UrlRule> entry : this.entries.entrySet()) {
            if (Pattern.compile(entry.getKey()).matcher(url).find()) {
                return entry.getValue();
            }
        }
        if (this.remoteServerUrl != null) {
            return new UrlRule(this.remoteServerUrl, "");
        }
        return null;
    }

}
