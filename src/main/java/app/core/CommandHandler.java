package app.core;

import app.agent.CachedResponse;
import app.agent.UrlRule;
import app.http.CachingHttpClient;

import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches for the commands: GET through the caching client with the router's proxy, and the proxy
 * test.
 */
public class CommandHandler {

    public static final Logger LOGGER = LoggerFactory.getLogger(CommandHandler.class);

    public TestNavBridge bridge;


    public CommandHandler(TestNavBridge bridge) {
        this.bridge = bridge;
    }


    /**
     * GETs url, trying again up to retries more times while the code is not 200. A 200 body is
     * decoded with the rule's key when it has one; a body that can't be decoded gives a 500.
     */
    public CachedResponse sendGet(String url, UrlRule rule, int retries) {
        CachingHttpClient client = (CachingHttpClient) this.bridge.httpClient;
        CachedResponse response;
        try {
            URL requestUrl = new URL(url);
            OkHttpClient base = this.bridge.ignoreSslErrors ? client.buildTrustAllClient() : client.client;
            OkHttpClient http = client.withProxy(base, this.bridge.connectionSettings.proxy);
            response = client.get(http, requestUrl);
            while (response.responseCode != 200 && retries > 0) {
                retries--;
                LOGGER.debug("Retrying GET of {} after response code {}, retries left : {}", url, response.responseCode, retries);
                response = client.get(http, requestUrl);
            }
        } catch (MalformedURLException e) {
            LOGGER.error("Invalid url in sendGet : {}, message : {}", url, e.getMessage());
            response = new CachedResponse();
            response.responseCode = 400;
            String msg = "{\"responseCode\":400,\"msg\":\"" + e.getMessage() + "\"}";
            response.setBody(msg.getBytes(StandardCharsets.UTF_8));
            return response;
        }

        if (response.responseCode == 200 && rule != null && rule.encryptionKey != null && !rule.encryptionKey.isEmpty()) {
            byte[] decoded = this.bridge.transform.decode(response.body, rule.encryptionKey);
            if (decoded == null) {
                LOGGER.error("Unable to decode the body of {}", url);
                response.responseCode = 500;
                String msg = "{\"responseCode\":500,\"msg\":\"Unable to decode the response body\"}";
                response.setBody(msg.getBytes(StandardCharsets.UTF_8));
            } else {
                response.setBody(decoded);
                response.decrypted = true;
                response.encrypted = false;
            }
        }
        return response;
    }


    /**
     * Whether a HEAD of url through proxy answers 200. "true" for ignoreSslErrors accepts any
     * certificate.
     */
    public boolean testProxy(URL url, Proxy proxy, String ignoreSslErrors) {
        CachingHttpClient client = (CachingHttpClient) this.bridge.httpClient;
        OkHttpClient base = "true".equals(ignoreSslErrors) ? client.buildTrustAllClient() : client.client;
        CachedResponse response = client.head(client.withProxy(base, proxy), url);
        LOGGER.debug("Proxy test of {} gave response code {}", url, response.responseCode);
        return response.responseCode == 200;
    }

}
