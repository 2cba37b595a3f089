/*
 * Starts, restarts and stops up to two CacheServer instances, one plain and one secured with a
 * keystore, held in httpServer and httpsServer. ensureRunning is the entry point: it restarts a
 * stopped server or calls startServer, which retries on a random port when the requested one fails
 * with an I/O error. settings must be assigned before starting, since each new server copies it.
 */
package app.http;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.core.ServiceContext;

public class HttpServerManager implements ServerLifecycle {
    public static final Logger log = LoggerFactory.getLogger(HttpServerManager.class);
    public ServiceContext settings;
    public CacheServer httpServer;
    public CacheServer httpsServer;
    public boolean hasPort = false;
    public Integer port;
    public String keyStorePath;
    public String keyStorePassword;

    public HttpServerManager(Integer port, String keyStorePath, String keyStorePassword) {
        this.port = port;
        this.keyStorePath = keyStorePath;
        this.keyStorePassword = keyStorePassword;
        if (port != null) {
            this.hasPort = true;
        }
    }

    /**
     * The retry recurses once: startServer(0, ...) does not retry again because port equals 0, and
     * falls through to return false. A failure to secure the server, or any non-I/O error, stops
     * both servers and returns false.
     */
    public final boolean startServer(Integer port, boolean secure) {
        try {
            CacheServer server = new CacheServer(port);
            server.settings = this.settings;
            if (secure) {
                try {
                    server.makeSecure(NanoHTTPD.makeSSLSocketFactory(this.keyStorePath, this.keyStorePassword.toCharArray()), null);
                } catch (Exception e) {
                    log.error("Unable to make secure http server : {}", e.getMessage());
                    stopServers();
                    return false;
                }
            }
            server.start();
            // && binds tighter than ||, so defaultPort is cleared for port 0, for a secure server
            // not on 9444, or for a plain one not on 9004; e.g. a secure server on 9004 is
            // non-default.
            if (port.equals(0) || secure && port.intValue() != 9444 || !secure && port.intValue() != 9004) {
                // not running on the standard port
                server.defaultPort = false;
            }
            if (secure) {
                this.httpsServer = server;
            } else {
                this.httpServer = server;
            }
            return true;
        } catch (IOException e) {
            // try a random port
            if (!port.equals(0)) {
                log.warn("Unable to start http server on port {}, picking random port", port);
                return startServer(0, secure);
            }
        } catch (Exception e) {
            log.error("Error while starting http server : {}", e.getMessage());
            stopServers();
            return false;
        }

        return false;
    }

    /**
     * The plain server always targets 9004 and the secure one the constructor's port. An existing
     * but stopped server is restarted as the same instance; only a missing one goes through
     * startServer. Returns true when the server is already alive.
     */
    public final boolean ensureRunning(boolean secure) {
        CacheServer server = this.httpServer;
        Integer port = 9004;
        if (secure) {
            server = this.httpsServer;
            port = this.port;
        }

        // start if not already
        boolean status = true;
        if (server == null || !server.isAlive()) {
            if (server != null && !server.isAlive()) {
                // restart
                try {
                    server.start();
                    log.info("Restarted http server on port : {}", server.port);
                } catch (IOException _e) {
                    log.error("Unable to restart http server : {}", _e.getMessage());
                    status = false;
                }
            } else {
                status = startServer(port, secure);
            }
        }

        return status;
    }

    /**
     * Stops only servers that exist and are alive, keeping the references so ensureRunning can
     * later restart the same instances; always returns true.
     */
    public boolean stopServers() {
        if (this.httpServer != null && this.httpServer.isAlive()) {
            log.debug("Stopping http server");
            this.httpServer.stop();
        }

        if (this.httpsServer != null && this.httpsServer.isAlive()) {
            log.debug("Stopping https server");
            this.httpsServer.stop();
        }
        return true;
    }

}
