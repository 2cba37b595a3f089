package app.core;

import app.agent.UrlRouter;
import app.http.CacheServer;
import app.http.HttpClient;
import app.http.HttpServerManager;
import app.http.ServerLifecycle;
import app.srf.SrfStore;
import storage.ResponseCache;
import transform.BodyTransform;

/**
 * The parts the bridge calls work with: the whitelist router, the local servers, the http client,
 * the response cache, the response file store and the body transform. The start code assigns
 * them.
 */
public class TestNavBridge {

    public UrlRouter connectionSettings;
    public ServerLifecycle servers;
    public HttpClient httpClient;
    public ResponseCache cache;
    public SrfStore srfStore;
    public BodyTransform transform;
    public WhiteListHandler whiteListHandler;

    /**
     * Set by the whitelist: true when the test pages are served over plain http.
     */
    public boolean useHttp;
    public boolean ignoreSslErrors;


    public TestNavBridge() {
    }


    /**
     * The base url of the running local http server, or null when it is not running.
     */
    public String getHttpBaseUrl() {
        return baseUrlOf(((HttpServerManager) this.servers).httpServer);
    }


    /**
     * The base url of the running local https server, or null when it is not running.
     */
    public String getHttpsBaseUrl() {
        return baseUrlOf(((HttpServerManager) this.servers).httpsServer);
    }


    public static String baseUrlOf(CacheServer server) {
        if (server != null && server.isAlive()) {
            return server.baseUrl;
        }
        return null;
    }


    /**
     * Starts the http server on 9004, or restarts it when it has stopped, then makes sure the
     * https server runs.
     */
    public void startHttpServer() {
        HttpServerManager manager = (HttpServerManager) this.servers;
        if (manager.httpServer == null) {
            manager.startServer(9004, false);
        } else {
            manager.ensureRunning(false);
        }
        manager.ensureRunning(true);
    }


    /**
     * Empties the response cache.
     */
    public void cleanUpResources() {
        this.cache.clearAll();
    }

}
