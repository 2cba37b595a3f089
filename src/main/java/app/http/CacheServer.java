/*
 * Runs a small HTTP server on the loopback interface that acts as a local front for remote
 * content. Each GET is rebased onto the base URL of the rule that the connection settings pick for
 * it, fetched through the settings' handler, and returned whole or as a single byte range. OPTIONS
 * requests get a CORS preflight answer that echoes the requested headers. The public settings
 * field must be assigned before requests arrive, and baseUrl is recomputed from the real listening
 * port each time the server starts, so relative request URIs resolve against the live address.
 */
package app.http;

import app.agent.CachedResponse;
import app.agent.UrlRule;

import app.core.ServiceContext;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheServer extends NanoHTTPD {

    public static final Logger logger = LoggerFactory.getLogger(CacheServer.class);
    /**
     * Scheme, host and port used to turn a relative request URI into an absolute URL before rule
     * matching; it stays provisional until a start method calls refreshBaseUrl.
     */
    public String baseUrl;
    /**
     * Holds the connection settings and request handler used by serve; it is never set in this
     * class, so it must be assigned by the caller before the server handles a GET.
     */
    public ServiceContext settings;
    public int port;
    public boolean active = true;
    public boolean secure = false;
    public boolean defaultPort = true;

    public CacheServer(int port) {
        super("127.0.0.1", port);
        this.port = port;
        this.baseUrl = "http://localhost:" + port;
    }

    public void refreshBaseUrl() {
        // Reads the port actually bound, so if the constructor was given a port the library lets
        // the system choose, baseUrl still ends up with the real number.
        this.port = getListeningPort();
        this.baseUrl = (secure ? "https" : "http") + "://localhost:" + this.port;
    }

    @Override
    public void makeSecure(SSLServerSocketFactory sslServerSocketFactory, String[] strings) {
        super.makeSecure(sslServerSocketFactory, strings);
        secure = true;
        // Uses the stored port, which before start is the constructor value; a later start calls
        // refreshBaseUrl, which keeps the https scheme because secure is now true.
        this.baseUrl = "https://localhost:" + this.port;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response response = null;
        URL url = null;
        try {
            Map<String, String> requestHeaders = null;
            requestHeaders = session.getHeaders();
            // Preflight answer: the header scan is case-insensitive, and the last matching
            // Access-Control-Request-Headers value is echoed back as the allowed list, or an empty
            // string if none was sent.
            if (session.getMethod().equals(Method.OPTIONS)) {
                logger.debug("Http server handling OPTIONS request : {}", session.getUri());
                response = newFixedLengthResponse(Response.Status.OK, "text/plain", "");
                response.addHeader("Allow", "GET, OPTIONS");
                String allowHeaders = "";
                for (String originalKey : requestHeaders.keySet()) {
                    if (originalKey.equalsIgnoreCase("Access-Control-Request-Headers")) {
                        allowHeaders = requestHeaders.get(originalKey);
                    }
                }
                response.addHeader("Access-Control-Allow-Headers", allowHeaders != null ? allowHeaders : "");
            } else if (!session.getMethod().equals(Method.GET)) {
                response = newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "");
                logger.error("Unsupported http method {}, url : {}",session.getMethod(), url == null ? "null" : url.toString());
            } else {
                logger.debug("Http server handling GET request : {}", session.getUri() + (session.getQueryParameterString() == null ? "" : "?" + session.getQueryParameterString()));
                url = null;
                // A request URI already holding a full http or https URL is used as is; otherwise
                // it is prefixed with baseUrl so that java.net.URL can parse it, and only its path
                // and query are kept later.
                String urlWithoutQuery = session.getUri().startsWith("http") ? session.getUri() : this.baseUrl + session.getUri();
                final String urlString = urlWithoutQuery + (session.getQueryParameterString() == null ? "" : "?" + session.getQueryParameterString());
                // Requests for the root path or a favicon get 404 without any rule lookup or
                // fetch.
                if (!urlString.endsWith("favicon.ico") && !session.getUri().equals("/")) {
                    UrlRule matchingRule = settings.connectionSettings.getRule(urlString);
                    try {
                        url = new URL(urlString);
                        // Rebase the requested path and query onto the matching rule's base URL
                        String path = url.getPath();
                        if (matchingRule.baseUrl.endsWith("/")) {
                            if (path.startsWith("/")) {
                                path = path.substring(1, path.length());
                            }
                        } else if (!path.startsWith("/")) {
                            path = "/" + path;
                        }
                        url = new URL(matchingRule.baseUrl + path + (url.getQuery() != null ? "?" + url.getQuery() : ""));
                        logger.debug("URL in http server to be retreived : {}", url.toString());
                        CachedResponse cachedResp = settings.handler.sendGet(url.toString(), matchingRule, 0);
                        if (cachedResp.responseCode == 200) {
                            String mime = cachedResp.headers.get("Content-Type");
                            long datalen;
                            String range = requestHeaders.get("range");
                            long startFrom = 0;
                            long endAt = -1;
                            // Only the form "bytes=start-end" is parsed; with "bytes=100-"
                            // startFrom becomes 100 before the empty end fails to parse, so endAt
                            // stays -1 and the rest of the body is served, while "bytes=-500" has
                            // minus at 0 and leaves startFrom 0 and endAt -1.
                            if (range != null) {
                                if (range.startsWith("bytes=")) {
                                    range = range.substring("bytes=".length());
                                    int minus = range.indexOf('-');
                                    try {
                                        if (minus > 0) {
                                            startFrom = Long.parseLong(range.substring(0, minus));
                                            endAt = Long.parseLong(range.substring(minus + 1));
                                        }
                                    } catch (NumberFormatException ignored) {
                                    }
                                }
                            }
                            // The total length used for range checks is the cached contentLength,
                            // not the array size.
                            datalen = cachedResp.contentLength;
                            // A range that ends before it starts is invalid, so the header is ignored
                            if (range == null || startFrom < 0 || endAt >= 0 && endAt < startFrom) {
                                if (cachedResp.responseCode == 200) {
                                    logger.debug("Successfully handled GET request for url : {}", session.getUri());
                                    ByteArrayInputStream inp = new ByteArrayInputStream(cachedResp.body);
                                    response = newFixedLengthResponse(Response.Status.OK, mime, inp, cachedResp.contentLength);
                                    if (session.getUri().endsWith(".svgz")) {
                                        response.addHeader("Content-Encoding", "gzip");
                                    }
                                    // Copies each listed content-version or checksum header from
                                    // the cached response when present, only on full responses.
                                    for(String forwardHeader : forwardedHeaders){
                                        if(cachedResp.headers.containsKey(forwardHeader)){
                                            response.addHeader(forwardHeader, cachedResp.headers.get(forwardHeader));
                                        }
                                    }
                                } else {
                                    Response.Status status = Response.Status.INTERNAL_ERROR;
                                    for (Response.Status sCurrent : EnumSet.allOf(Response.Status.class)) {
                                        if (sCurrent.getRequestStatus() == cachedResp.responseCode) {
                                            status = sCurrent;
                                            break;
                                        }
                                    }
                                    logger.error("Error when handling GET, url : {}, code : {}", session.getUri(), status.getRequestStatus());
                                    ByteArrayInputStream inp = new ByteArrayInputStream(cachedResp.body);
                                    response = newFixedLengthResponse(status, "text/plain", inp, cachedResp.contentLength);
                                }
                            } else {
                                // A start offset at or past the end yields 416 with a
                                // Content-Range of "bytes 0-0/" plus the full length.
                                if (startFrom >= datalen) {
                                    response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                                    response.addHeader("Content-Range", "bytes 0-0/" + datalen);
                                } else {
                                    // An open or oversize end is clamped to the last byte: for a
                                    // 1000-byte body and "bytes=200-1500", endAt becomes 999,
                                    // newLen 800, and Content-Range reads "bytes 200-999/1000".
                                    if (endAt < 0 || endAt >= datalen) {
                                        endAt = datalen - 1;
                                    }
                                    long newLen = endAt - startFrom + 1;
                                    if (newLen < 0) {
                                        newLen = 0;
                                    }

                                    byte[] buff = null;
                                    // The offsets are narrowed to int because the body is a byte
                                    // array; the slice runs from startFrom to endAt inclusive, and
                                    // an exception during the copy is swallowed, which leaves buff
                                    // empty.
                                    int startposb = (int)startFrom;
                                    int endposb = (int)endAt + 1;
                                    ByteArrayOutputStream bstream = new ByteArrayOutputStream();
                                    try {
                                        bstream.write(cachedResp.body, startposb, endposb - startposb);
                                    } catch (Exception e) { }
                                    finally {
                                        try {
                                            bstream.close();
                                        } catch (IOException e) { }
                                    }
                                    buff = bstream.toByteArray();

                                    final long dataLenc = newLen;
                                    // available is overridden to report the range length instead
                                    // of the bytes left in the buffer.
                                    ByteArrayInputStream fis = new ByteArrayInputStream(buff) {
                                        @Override
                                        public int available() {
                                            return (int) dataLenc;
                                        }
                                    };
                                    response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, fis, newLen);
                                    response.addHeader("Content-Length", "" + newLen);
                                    response.addHeader("Content-Range", "bytes " + startFrom + "-" +
                                            endAt + "/" + datalen);
                                }
                            }
                            // These headers are added to both full and partial responses: the
                            // browser is told not to store the reply, to close the connection and
                            // that ranges are supported, with ETag and Last-Modified taken from
                            // the cached response.
                            response.addHeader("Cache-Control", "no-store");
                            response.addHeader("Connection", "close");
                            response.addHeader("Accept-Ranges", "bytes");
                            response.addHeader("ETag", cachedResp.etag);
                            response.addHeader("Last-Modified",cachedResp.lastModified);
                        } else {
                            // Maps the upstream code to the matching NanoHTTPD status, falling
                            // back to INTERNAL_ERROR when the library has no such constant, and
                            // returns at once, so this reply gets none of the caching or CORS
                            // headers added further down.
                            Response.Status status = Response.Status.INTERNAL_ERROR;
                            for (Response.Status sCurrent : EnumSet.allOf(Response.Status.class)) {
                                if (sCurrent.getRequestStatus() == cachedResp.responseCode) {
                                    status = sCurrent;
                                    break;
                                }
                            }
                            ByteArrayInputStream inp = new ByteArrayInputStream(cachedResp.body);
                            response = newFixedLengthResponse(status, "text/plain", inp, cachedResp.contentLength);
                            logger.error("Non 200 response when handling GET, url : {}, code : {}", session.getUri(), status.getRequestStatus());
                            return response;
                        }
                    } catch (MalformedURLException ex1) {
                        // url still holds the last value it was given, which may be the parsed
                        // request URL rather than the rebased one, depending on which constructor
                        // threw.
                        logger.error("Invalid url for content in http server request, url : {}", (url == null ? "null" : url.toString()) + ", original uri : + " + session.getUri() + ", message : " + ex1.getMessage());
                        return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "");
                    }
                } else {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
                }
            }
            // Reached only by OPTIONS, unsupported-method and successful GET replies; the early
            // returns above skip the wildcard CORS header.
            response.addHeader("Access-Control-Allow-Origin", "*");
        }catch(Exception ex){
                // Any failure while handling the request, including a null rule or settings,
                // becomes an empty 500 reply.
                response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "");
                logger.error("General error handling http request {}, url : {}",ex.getMessage(), url == null ? "null" : url.toString());
        }
        return response;
    }

    /**
     * Upstream headers passed through unchanged on full 200 responses.
     */
    public static final String[] forwardedHeaders = new String[]{ "Content-Version",
            "x-amz-meta-content-version",
            "Content-MD5",
            "x-amz-meta-content-md5",
            "tn-native-generated-md5"
    };

    @Override
    public void start() throws IOException {
        // Each start variant binds first and then refreshes baseUrl so the port and scheme match
        // the bound socket.
        super.start(NanoHTTPD.SOCKET_READ_TIMEOUT);
        refreshBaseUrl();
    }

    @Override
    public void start(int timeout) throws IOException {
        // The single-argument form always starts the listener thread as a daemon.
        super.start(timeout, true);
        refreshBaseUrl();
    }

    @Override
    public void start(int timeout, boolean daemon) throws IOException {
        super.start(timeout, daemon);
        refreshBaseUrl();
    }

}
