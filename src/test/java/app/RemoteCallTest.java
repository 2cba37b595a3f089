/*
 * Tests the bridge calls that reach the remote side directly: getFromServer, postToServer,
 * preloadResources and setProxy. It also covers shutdown through the exitTest action and the
 * reaction to a system proxy change. Each call passes a callback id and returns a JSON answer with
 * success and data. Fetches also return a headers object keyed by the requested URL. Localhost
 * URLs end up at the test server, and count tallies the request lines that server logged, which
 * tells direct, proxied and cached fetches apart.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;

public class RemoteCallTest extends AppFixture {

    @Test
    public void getFromServerAnswersBodyAndHeadersWithTheDefaultLocalAddressRewritten() throws Exception {
        // The served text contains the default HTTPS local address, which getFromServer must
        // rewrite to the actual HTTPS base URL.
        write("item/flavor.txt", "{\"src\":\"https://localhost:9444/a.png\"}".getBytes());
        ServerSocket busy = null;
        try {
            // keeps the https server off the default port, so the rewrite can be seen
            busy = new ServerSocket(9444, 1, InetAddress.getByName("127.0.0.1"));
        } catch (IOException taken) {
        }
        // The servers start while port 9444 may be held, so the HTTPS server binds elsewhere. If
        // something else already held the port, busy stays null, and the server still cannot take
        // that port.
        call(1, "setWhiteList", rules(null, "/item/", ""), 1);
        // The socket is released once the servers are up, because it was needed only while they
        // started.
        if (busy != null) {
            busy.close();
        }
        String https = page.activity.engine.appState.getHttpsBaseUrl();
        assertNotEquals("https://localhost:9444", https);
        String url = "https://localhost:9444/item/flavor.txt";
        JSONObject answer = call(2, "getFromServer", "{\"url\":\"" + url + "\"}", "getItemFlavor", 2);
        assertTrue(answer.getBoolean("success"));
        // The data has the default address replaced by the real base URL. The headers are grouped
        // under the requested URL.
        assertEquals("{\"src\":\"" + https + "/a.png\"}", answer.getString("data"));
        assertEquals("text/plain", answer.getJSONObject("headers").getJSONObject(url).getString("Content-Type"));
    }

    /**
     * Posts "hello" and requires it to be echoed back. It returns the echoed Content-Length, so
     * the caller can tell whether the body was sent encrypted.
     */
    String post(int callbackId, String url, String action) throws Exception {
        JSONObject answer = call(callbackId, "postToServer", "{\"url\":\"" + url + "\",\"postBody\":\"hello\"}", action, callbackId);
        assertTrue(answer.getBoolean("success"));
        assertEquals("hello", answer.getString("data"));
        return answer.getJSONObject("headers").getJSONObject(url).getString("Content-Length");
    }

    @Test
    public void postToServerPostsPlainOrEncryptedWithTheRuleKeyAndDecryptsTheAnswer() throws Exception {
        String key = Base64.getEncoder().encodeToString(new byte[16]);
        call(1, "setWhiteList", rules(key, "/secure/", ""), 1);
        // setRemoteServerUrl points localhost URLs at the test server for the posts below.
        call(2, "setRemoteServerUrl", page.server.url(""), 2);
        // The plain path sends the five bytes of "hello" unchanged.
        assertEquals("5", post(3, "http://localhost/plain", ""));
        // the stand-in echoed 16 bytes of IV and one AES block
        assertEquals("32", post(4, "http://localhost/secure/x", ""));
    }

    @Test
    public void exitTestClearsTheCacheAndStopsTheLocalServersTillTheNextWhiteList() throws Exception {
        // The 64 KiB body is large enough for the cache to keep (see LocalServerTest), so a second
        // fetch would be cached unless exitTest cleared the cache.
        write("big.bin", new byte[64 * 1024]);
        call(1, "setWhiteList", rules(null, "/", ""), 1);
        String get = "{\"url\":\"http://localhost/big.bin\"}";
        assertTrue(call(2, "getFromServer", get, "", 2).getBoolean("success"));
        // A post whose action is exitTest stops the local servers, and getLocalUrls then reports
        // an empty object.
        post(3, "http://localhost/end", "exitTest");
        assertEquals("{}", call(4, "getLocalUrls", 4).getString("data"));
        // Fetching still works without the local servers. A second GET reaching the server shows
        // that the cache was emptied.
        assertTrue(call(5, "getFromServer", get, "", 5).getBoolean("success"));
        assertEquals(2, count("GET /big.bin"));
        // the next whitelist starts the servers again
        call(6, "setWhiteList", rules(null, "/", ""), 6);
        assertEquals(2, new JSONObject(call(7, "getLocalUrls", 7).getString("data")).length());
    }

    @Test
    public void preloadAnswersOnceWhenEveryUrlHasLoaded() throws Exception {
        write("a.txt", "a".getBytes());
        write("b.txt", "b".getBytes());
        call(1, "setWhiteList", rules(null, "/", ""), 1);
        String a = page.server.url("/a.txt"), b = page.server.url("/b.txt");
        // One answer arrives after both URLs have loaded, with headers for each URL. b.txt holds
        // one byte.
        JSONObject answer = call(2, "preloadResources", "{\"urlList\":[\"" + a + "\",\"" + b + "\"]}", 2);
        assertTrue(answer.getBoolean("success"));
        assertEquals("Preload successfully completed", answer.getString("data"));
        assertEquals("text/plain", answer.getJSONObject("headers").getJSONObject(a).getString("Content-Type"));
        assertEquals("1", answer.getJSONObject("headers").getJSONObject(b).getString("Content-Length"));
    }

    @Test
    public void preloadWithFailingUrlsFailsTheBatchOnce() throws Exception {
        write("a.txt", "a".getBytes());
        call(1, "setWhiteList", rules(null, "/", ""), 1);
        // One URL loads and two are missing.
        String list = "[\"" + page.server.url("/a.txt") + "\",\"" + page.server.url("/x") + "\",\"" + page.server.url("/y") + "\"]";
        assertFalse(call(2, "preloadResources", "{\"urlList\":" + list + "}", 2).getBoolean("success"));
        // After the wait, exactly one answer with callback id 2 was logged, so the second failure
        // did not answer again.
        page.settle(3000);
        assertEquals(1, page.seen.stream().filter(seen -> seen.contains("\"callbackId\":2,")).count());
    }

    @Test
    public void setProxyTestsTheProxyUsesItAndClearsIt() throws Exception {
        String index = page.server.url("/index.html");
        // The test server doubles as the proxy.
        String proxy = "{\"testUrl\":\"" + index + "\",\"proxyAddress\":\"127.0.0.1:" + page.server.getListeningPort() + "\"}";
        assertEquals("Successfully set proxy", call(1, "setProxy", proxy, 1).getString("data"));
        // setProxy first checks testUrl through the proxy. A request sent to a proxy carries the
        // absolute URL in its request line, hence the count on the full URL.
        assertEquals(1, count("HEAD " + index));
        call(2, "setRemoteServerUrl", page.server.url(""), 2);
        String get = "{\"url\":\"http://localhost/index.html\"}";
        assertTrue(call(3, "getFromServer", get, "", 3).getBoolean("success"));
        // The fetch also went through the proxy, since the full URL appears once more.
        assertEquals(1, count("GET " + index));

        JSONObject cleared = call(4, "setProxy", "{\"testUrl\":\"\",\"proxyAddress\":\"\"}", 4);
        assertEquals("Cleared proxy address", cleared.getString("data"));
        assertTrue(call(5, "getFromServer", get, "", 5).getBoolean("success"));
        // After clearing, the request goes direct and its line holds only the path.
        assertEquals(1, count("GET /index.html"));
    }

    @Test
    public void setProxyRefusesABadAddressOrAProxyThatFailsTheTest() throws Exception {
        // One address has no port. The other names port 1, on which the test expects no proxy to
        // answer.
        String[] addresses = {"no port", "127.0.0.1:1"};
        for (int i = 0; i < addresses.length; i++) {
            String json = "{\"testUrl\":\"" + page.server.url("/index.html") + "\",\"proxyAddress\":\"" + addresses[i] + "\"}";
            // The loop index doubles as the callback id.
            JSONObject answer = call(i, "setProxy", json, i);
            assertFalse(answer.getBoolean("success"));
            assertEquals("Failed to set proxy, defaulting to no proxy", answer.getString("data"));
        }
    }

    @Test
    public void aSystemProxyChangeSetsTheSystemProxy() throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 3128);
        // The default ProxySelector is swapped for one that returns the address. The finally block
        // restores the original so later tests are unaffected.
        ProxySelector before = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of(address));
        try {
            // The broadcast is delivered on the main looper, so idling it runs the receiver before
            // the assertion.
            page.activity.sendBroadcast(new Intent(android.net.Proxy.PROXY_CHANGE_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ProxySelector.setDefault(before);
        }
        // The selector's address is stored as an HTTP proxy.
        assertEquals(new Proxy(Proxy.Type.HTTP, address), page.activity.engine.appState.connectionSettings.systemProxy);
    }
}
