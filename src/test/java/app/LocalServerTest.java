/*
 * Exercises the app's local HTTP and HTTPS servers end to end with OkHttp. Each test sets a
 * whitelist through the setWhiteList bridge call, reads the local base URL from the engine's app
 * state, and then checks the status, headers and body the local server returns. It also checks,
 * through count, how many requests reached the remote test server. The shared helpers send every
 * request with one static client and buffer each body before returning. Later tests cover
 * decryption with a rule key, retry counts, and the two-level cache held in the same app state.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pearson.testnav.MainActivity;

import java.io.IOException;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.junit.Test;

import app.agent.CachedResponse;
import app.cache.TwoLevelCache;
import transform.BodyTransform;

public class LocalServerTest extends AppFixture {

    /**
     * One client with OkHttp defaults carries every plain-HTTP request. The HTTPS case derives its
     * client from this one through newBuilder and changes only the TLS settings.
     */
    static final OkHttpClient HTTP = new OkHttpClient();

    /** Sends the request as the WebView would and returns the answer with its body read. */
    static Response send(OkHttpClient client, Request.Builder request) throws IOException {
        Response response = client.newCall(request.build()).execute();
        // The body is read in full here, which closes the network body, and it is rewrapped in
        // memory. Callers can then call bytes() or string() on the returned response without
        // needing the connection.
        return response.newBuilder().body(ResponseBody.create(null, response.body().bytes())).build();
    }

    /**
     * Header arguments come as name/value pairs, so get(url, "Range", "bytes=2-4") sets one
     * header. The varargs must therefore have an even length, or header[i + 1] runs past the end.
     */
    static Response get(String url, String... header) throws IOException {
        Request.Builder request = new Request.Builder().url(url);
        for (int i = 0; i < header.length; i += 2) {
            request.header(header[i], header[i + 1]);
        }
        return send(HTTP, request);
    }

    /** Whitelists /c/ to the stand-in and returns the local http base url. */
    String start() throws Exception {
        // The whitelist call has to come first. RemoteCallTest shows that the local servers run
        // only after a setWhiteList, so the base URL read next points at a running server.
        assertTrue(call(90, "setWhiteList", rules(null, "/c/", ""), 90).getBoolean("success"));
        return page.activity.engine.appState.getHttpBaseUrl();
    }

    @Test
    public void servesWhitelistedContentFromTheRemoteServerThenFromTheCache() throws Exception {
        // The body is 64 KiB with one non-zero byte at index 100. The array comparison would
        // therefore catch a body that came back zero-filled, shifted or truncated.
        byte[] big = new byte[64 * 1024];
        big[100] = 7;
        write("c/big.bin", big);
        String local = start();
        // Two identical GETs are sent, and both must return the full body. The single logged
        // remote GET afterwards shows that the second one came from the cache.
        for (int i = 0; i < 2; i++) {
            Response response = get(local + "/c/big.bin");
            assertEquals(200, response.code());
            assertArrayEquals(big, response.body().bytes());
        }
        assertEquals(1, count("GET /c/big.bin"));
    }

    @Test
    public void answersRangesWith206AndARangePastTheEndWith416() throws Exception {
        write("c/r.txt", "0123456789".getBytes());
        String local = start();
        // Both ends of a range are inclusive, so bytes=2-4 on the 10-byte file gives three bytes,
        // "234". Content-Range gives the total length after the slash.
        Response part = get(local + "/c/r.txt", "Range", "bytes=2-4");
        assertEquals(206, part.code());
        assertEquals("bytes 2-4/10", part.header("Content-Range"));
        assertEquals("234", part.body().string());
        // An open end runs to the last byte, so 7- on 10 bytes becomes 7-9.
        Response rest = get(local + "/c/r.txt", "Range", "bytes=7-");
        assertEquals("bytes 7-9/10", rest.header("Content-Range"));
        assertEquals("789", rest.body().string());
        // An end past the file is clamped to the last byte rather than refused, so 7-99 still
        // becomes 7-9.
        Response past = get(local + "/c/r.txt", "Range", "bytes=7-99");
        assertEquals("bytes 7-9/10", past.header("Content-Range"));
        assertEquals("789", past.body().string());
        // When the start is above the end, the header is ignored and the whole file comes back
        // with 200.
        Response reversed = get(local + "/c/r.txt", "Range", "bytes=4-2");
        assertEquals(200, reversed.code());
        assertEquals("0123456789", reversed.body().string());
        // A start at the length, here 10 on a 10-byte file, cannot be satisfied and gets 416.
        assertEquals(416, get(local + "/c/r.txt", "Range", "bytes=10-").code());
    }

    @Test
    public void answersOptionsTheRootWith404OtherMethodsWith405AndHttpsWithTheAppCertificate() throws Exception {
        String local = start();
        // This is a CORS preflight. The server echoes the requested headers back in
        // Access-Control-Allow-Headers and lists GET and OPTIONS in Allow.
        Response options = send(HTTP, new Request.Builder().url(local + "/c/r.txt").method("OPTIONS", null)
                .header("Access-Control-Request-Headers", "x-one"));
        assertEquals(200, options.code());
        assertEquals("GET, OPTIONS", options.header("Allow"));
        assertEquals("x-one", options.header("Access-Control-Allow-Headers"));
        // The bare root answers 404, and DELETE on a whitelisted path answers 405.
        assertEquals(404, get(local + "/").code());
        assertEquals(405, send(HTTP, new Request.Builder().url(local + "/c/r.txt").delete()).code());

        // Trust is built only from the app's own PKCS12 key store, opened with the password
        // MainActivity exposes. The handshake therefore succeeds only if the local HTTPS server
        // presents a certificate this store trusts.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(MainActivity.class.getResourceAsStream(MainActivity.KEY_STORE), MainActivity.KEY_STORE_PASSWORD.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        // OkHttp needs the X509 trust manager alongside the socket factory, so the factory's first
        // manager is cast and passed with it.
        OkHttpClient https = HTTP.newBuilder().sslSocketFactory(ssl.getSocketFactory(), (X509TrustManager) trust.getTrustManagers()[0]).build();
        // Getting the 404 proves that the TLS handshake and the request completed. The status
        // matches the root's answer over plain HTTP.
        assertEquals(404, send(https, new Request.Builder().url(page.activity.engine.appState.getHttpsBaseUrl() + "/")).code());
    }

    @Test
    public void decryptsContentWithTheRuleKeyAndAnswers500WhenItCannotBeDecrypted() throws Exception {
        String key = Base64.getEncoder().encodeToString(new byte[16]);
        // The secret file is stored already encoded with BodyTransform under the same key that the
        // rule carries. The plain file is stored unencoded.
        write("c/secret.txt", new BodyTransform().encode("secret".getBytes(), key));
        write("c/plain.txt", "plain".getBytes());
        // Because the rule carries the key, the server decodes whatever it serves under /c/. The
        // plain file cannot be decoded with that key, so the server answers 500 instead of passing
        // it through.
        assertTrue(call(1, "setWhiteList", rules(key, "/c/", ""), 1).getBoolean("success"));
        String local = page.activity.engine.appState.getHttpBaseUrl();
        assertEquals("secret", get(local + "/c/secret.txt").body().string());
        assertEquals(500, get(local + "/c/plain.txt").code());
    }

    @Test
    public void aFailedFetchIsTriedThreeTimesForThePageAndOnceForTheLocalServer() throws Exception {
        String local = start();
        // The bridge fetch of a localhost URL reaches the remote test server. The path is missing
        // there, so the answer fails with a "Not found" message naming the path.
        JSONObject answer = call(1, "getFromServer", "{\"url\":\"http://localhost/c/none\"}", "", 1);
        assertFalse(answer.getBoolean("success"));
        assertEquals("Not found : /c/none", answer.getString("data"));
        // One bridge call produced three remote GETs, so the page's fetch is retried. The local
        // server's 404 adds one more GET, for four in all.
        assertEquals(3, count("GET /c/none"));
        assertEquals(404, get(local + "/c/none").code());
        assertEquals(4, count("GET /c/none"));
    }

    /**
     * Builds a cache entry with a zero-filled body of the given length and the given stale flag.
     * These two properties are the ones the cache test varies.
     */
    static CachedResponse response(int length, boolean stale) {
        CachedResponse response = new CachedResponse();
        response.setBody(new byte[length]);
        response.stale = stale;
        return response;
    }

    @Test
    public void keepsLargeAnswersInMemoryAndStaleOnesOnDiskAndClearsThem() throws Exception {
        TwoLevelCache cache = (TwoLevelCache) page.activity.engine.appState.cache;
        // The cutoff is 64 KiB. An entry one byte under it is accepted by put but is not kept,
        // while an entry of exactly 64 * 1024 bytes is kept. The stale entry is kept whatever its
        // size.
        assertTrue(cache.put("small", response(64 * 1024 - 1, false)));
        assertTrue(cache.put("large", response(64 * 1024, false)));
        assertTrue(cache.put("stale", response(10, true)));
        assertFalse(cache.containsKey("small"));
        assertEquals(64 * 1024, cache.get("large").body.length);
        assertEquals(10, cache.get("stale").body.length);

        // clearMemory drops the large entry but not the stale one. This shows the large entry
        // lived in memory and the stale one on disk.
        assertTrue(cache.clearMemory());
        assertFalse(cache.containsKey("large"));
        assertNotNull(cache.get("stale"));
        // clearAll empties both levels. The put afterwards shows that the disk level still accepts
        // entries.
        assertTrue(cache.clearAll());
        assertFalse(cache.containsKey("stale"));
        assertNull(cache.get("stale"));
        assertTrue(cache.put("stale", response(10, true)));
        assertNotNull(cache.get("stale"));
    }
}
