/*
 * Wraps OkHttp to fetch URLs into CachedResponse objects, checking a ResponseCache keyed by the
 * URL string before going to the network on GET. get, head and post each take the OkHttpClient to
 * use, so callers pick the shared client, a proxied copy from withProxy, or the client from
 * buildTrustAllClient; getIgnoringSslErrors chains the last two into get. None of the three throws
 * for network failures: timeouts, I/O errors and other exceptions become a CachedResponse with
 * code 504, 400 or 500 and a small JSON body carrying the exception message. Two network
 * interceptors on the shared client rewrite Accept-Encoding on requests and drop Content-Encoding
 * from .svgz responses.
 */
package app.http;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.agent.CachedResponse;
import io.IoUtils;
import storage.ResponseCache;

public class CachingHttpClient implements HttpClient {
    public static final Logger log = LoggerFactory.getLogger(CachingHttpClient.class);
    /**
     * All three timeouts share one 30000 ms value because read and write are assigned from
     * connect, so changing connectTimeout changes all three.
     */
    public static final Integer connectTimeout = 30000;
    public static final Integer readTimeout = connectTimeout;
    public static final Integer writeTimeout = readTimeout;

    public ResponseCache cache;
    /**
     * Shared base client; withProxy and buildTrustAllClient derive from it through newBuilder, so
     * derived clients keep these timeouts and both interceptors.
     */
    public OkHttpClient client = new OkHttpClient().newBuilder()
            .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
            .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
            .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
            .addNetworkInterceptor(new AcceptEncodingInterceptor())
            .addNetworkInterceptor(new SvgzContentEncodingInterceptor())
            .build();

    public CachingHttpClient(ResponseCache cache) {
        this.cache = cache;
    }

    /**
     * Returns the given client itself when proxy is null or Proxy.NO_PROXY; otherwise builds a
     * copy that routes through the proxy and leaves the passed client as it was.
     */
    public final OkHttpClient withProxy(OkHttpClient client, Proxy proxy) {
        if (proxy != null && !proxy.equals(Proxy.NO_PROXY)) {
            return client.newBuilder().proxy(proxy).build();
        } else {
            return client;
        }
    }

    /**
     * A cache hit is returned as stored, with no network call; only a 200 response is put in the
     * cache, so any other status is fetched again on every call. The result is never null: on
     * failure it carries a synthetic code and a JSON body instead of an exception.
     */
    public CachedResponse get(OkHttpClient client, URL url) {
        CachedResponse toReturn = new CachedResponse();
        Response response = null;
        InputStream inputStream = null;

        try {
            log.debug("Get called for url : {}", url);
            // grab from cache
            if (this.cache.containsKey(url.toString())) {
                toReturn = this.cache.get(url.toString());
                log.debug("{} found in cache.", url);
            }
            // grab from upstream
            else {
                log.debug("{} not found in cache. Retrieving from upstream.", url);
                toReturn = new CachedResponse();
                response = client.newCall(
                        new Request.Builder()
                                .url(url.toString())
                                .build()
                ).execute();
                // The whole body is read into memory before headers and code are recorded, so if
                // reading fails the catch blocks run before any put and nothing partial is cached.
                inputStream = new BufferedInputStream(response.body().byteStream());
                toReturn.setBody(IoUtils.readBytes(inputStream));
                toReturn.setHeaders(toHeaderMap(response.headers()));
                toReturn.responseCode = response.code();
                toReturn.path = url.getFile();
                toReturn.setSourceUrl(url.toString());
                // Example: a 404 fills toReturn the same way and is returned to the caller, but is
                // not stored, so the next get for that URL goes upstream again.
                if (response.code() == 200) {
                    this.cache.put(url.toString(), toReturn);
                    log.debug("Successfully retrieved and cached to disk from url : {} with response code of {}", url, toReturn.responseCode);
                } else {
                    log.debug("Attempted to retrieve from url : {} with non-200 response code of {}", url, toReturn.responseCode);
                }
            }
        } catch (SocketTimeoutException e) {
            log.error("Timeout in get while retrieving {} message : {}", url, e.getMessage());
            toReturn.responseCode = 504;
            String msg = "{\"responseCode\":504,\"msg\":\"" + e.getMessage() + "\"}";
            try {
                toReturn.setBody(msg.getBytes("UTF-8"));
            } catch (Exception _e) {
            }
        } catch (IOException e) {
            log.error("IO error in get while retrieving {} message : {}", url, e.getMessage());
            toReturn.responseCode = 400;
            String msg = "{\"responseCode\":400,\"msg\":\"" + e.getMessage() + "\"}";
            try {
                toReturn.setBody(msg.getBytes("UTF-8"));
            } catch (Exception _e) {
            }
        } catch (Exception e) {
            log.error("General error in get while retrieving {} message : {}", url, e.getMessage());
            toReturn.responseCode = 500;
            String msg = "{\"responseCode\":500,\"msg\":\"" + e.getMessage() + "\"}";
            try {
                toReturn.setBody(msg.getBytes("UTF-8"));
            } catch (Exception _e) {
            }
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (Exception _e) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        return toReturn;
    }

    /**
     * Builds a fresh client on each call, applies the proxy on top of it and delegates to get, so
     * cache lookups and the 200-only caching rule are the same as for a normal get.
     */
    public CachedResponse getIgnoringSslErrors(URL url, Proxy proxy) {
        log.debug("Sending GET request with SSL errors ignored");
        return get(withProxy(buildTrustAllClient(), proxy), url);
    }

    /**
     * Derives a client from the shared one whose trust manager runs no checks on any certificate
     * chain and whose hostname verifier returns true for every host. If the SSL context cannot be
     * set up, sslContext stays null and getSocketFactory throws inside the second try; that is
     * logged and the unchanged shared client is returned instead.
     */
    public final OkHttpClient buildTrustAllClient() {
        OkHttpClient insecureClient = client;
        TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[]{};
                    }
                }
        };

        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new SecureRandom());
        } catch (GeneralSecurityException e) {
            log.debug("Error initializing SSL context : {}", e.getMessage());
        }

        try {
            insecureClient = client.newBuilder()
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return true;
                        }
                    })
                    .sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustAllCerts[0])
                    .build();
        } catch (Exception e) {
            log.debug("Error building client with SSL bypass : {}", e.getMessage());
        }

        return insecureClient;
    }

    /**
     * Sends a HEAD request and records only headers and status; no body is read, so a successful
     * result has no body set while failures get the same JSON bodies as get. Nothing is read from
     * or written to the cache.
     */
    public CachedResponse head(OkHttpClient client, URL url) {
        CachedResponse response = new CachedResponse();
        Response connection = null;

        try {
            URL fetchUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), (url.getPath().isEmpty() ? "/" : "") + url.getFile());
            // errors from here on report the rewritten url
            url = fetchUrl;
            log.debug("Sending head request to url : {}", fetchUrl);
            connection = client.newCall(
                    new Request.Builder()
                            .url(fetchUrl.toString())
                            .head().build()
            ).execute();
            response.setHeaders(toHeaderMap(connection.headers()));
            response.responseCode = connection.code();
        } catch (SocketTimeoutException e) {
            log.error("Timeout in head while sending request to {} message : {}", url, e.getMessage());
            response.responseCode = 504;
            String msg = "{\"responseCode\":504,\"msg\":\"" + e.getMessage() + "\"}";
            try {
                response.setBody(msg.getBytes("UTF-8"));
            } catch (Exception _e) {
            }
        } catch (IOException e) {
            log.error("IO error in head while sending request to {} message : {}", url, e.getMessage());
            response.responseCode = 400;
            String msg = "{\"responseCode\":400,\"msg\":\"" + e.getMessage() + "\"}";
            try {
                response.setBody(msg.getBytes("UTF-8"));
            } catch (Exception _e) {
            }
        } catch (Exception e) {
            log.error("General error in head while sending request to {} message : {}", url, e.getMessage());
            response.responseCode = 500;
            String msg = "{\"responseCode\":500,\"msg\":\"" + e.getMessage() + "\"}";
            try {
                response.setBody(msg.getBytes("UTF-8"));
            } catch (Exception _e) {
            }
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception _e) {
                }
            }
        }

        return response;
    }

    /**
     * Copies each header name with its list of values, so a header sent several times yields one
     * key holding all its values in order.
     */
    public final Map<String, List<String>> toHeaderMap(Headers hs) {
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        for (String s : hs.names()) {
            List<String> values = hs.values(s);
            map.put(s, values);
        }
        return map;
    }

    /**
     * Sends data as a form-encoded POST and returns status, headers and the full body; unlike get
     * it never reads or writes the cache. A null data array fails with an exception that the
     * general catch maps to 500.
     */
    public CachedResponse post(OkHttpClient client, URL url, byte[] data) {
        CachedResponse toReturn = new CachedResponse();
        Response response = null;
        InputStream inputStream = null;
        try {
            log.debug("Posting to url : {}", url);
            toReturn = new CachedResponse();

            response = client.newCall(
                    new Request.Builder()
                            .url(url.toString())
                            .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), data))
                            .header("Content-Length", String.valueOf(data.length))
                            .build()
            ).execute();

            inputStream = new BufferedInputStream(response.body().byteStream());
            byte[] responseData = IoUtils.readBytes(inputStream);
            toReturn.setHeaders(toHeaderMap(response.headers()));
            toReturn.responseCode = response.code();
            toReturn.setBody(responseData);
            log.debug("Successfully posted data to url : {}, response code is {}", url, toReturn.responseCode);
        } catch (SocketTimeoutException e) {
            log.error("Timeout in post while posting to {} message : {}", url, e.getMessage());
            toReturn.responseCode = 504;
            String msg = "{\"responseCode\":504,\"msg\":\"" + e.getMessage() + "\"}";
            try {
                toReturn.setBody(msg.getBytes("UTF-8"));
            } catch (Exception _e) {
            }
        } catch (IOException e) {
            log.error("IO error in post while posting to {} message : {}", url, e.getMessage());
            toReturn.responseCode = 400;
            String msg = "{\"responseCode\":400,\"msg\":\"" + e.getMessage() + "\"}";
            try {
                toReturn.setBody(msg.getBytes("UTF-8"));
            } catch (Exception _e) {
            }
        } catch (Exception e) {
            log.error("General error in post while posting to {} message : {}", url, e.getMessage());
            toReturn.responseCode = 500;
            String msg = "{\"responseCode\":500,\"msg\":\"" + e.getMessage() + "\"}";
            try {
                toReturn.setBody(msg.getBytes("UTF-8"));
            } catch (Exception _e) {
            }
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (Exception _e) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        return toReturn;
    }

    // strips Content-Encoding from .svgz responses
    public class SvgzContentEncodingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Response orig = chain.proceed(chain.request());
            Response.Builder r = orig.newBuilder();

            // getFile() includes the query string and the match ignores case, so /a.SVGZ has
            // Content-Encoding removed but /a.svgz?v=1 does not; every other response is passed
            // through rebuilt but unchanged.
            if (chain.request().url().url().getFile().toLowerCase().endsWith(".svgz")) {
                r.removeHeader("Content-Encoding");
            }

            return r.build();
        }
    }

    /**
     * Replaces any Accept-Encoding header on the outgoing request with one fixed value, copying
     * URL, method and body unchanged.
     */
    public class AcceptEncodingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request orig = chain.request();
            return chain.proceed(orig.newBuilder()
                    .removeHeader("Accept-Encoding")
                    .addHeader("Accept-Encoding", "tnav")
                    .url(orig.url())
                    .method(orig.method(), orig.body())
                    .build());
        }
    }
}
