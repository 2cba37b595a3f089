/*
 * Drives the whitelist bridge calls through the fixture and checks their answers, the local
 * servers they start and the files those servers return. Each call passes its id both first and
 * last. Rules go in as key and value pairs after a leading null, and only the keys end up in the
 * connection settings. Served files are fetched with LocalServerTest.get. The page's remote server
 * records each request line, so counts show what was fetched again.
 */
package app;

import static app.LocalServerTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;


import org.json.JSONObject;
import org.junit.Test;

public class WhiteListTest extends AppFixture {

    @Test
    public void setWhiteListReplacesTheRulesClearsTheCacheStartsTheServersAndFixesTheSavedProtocol() throws Exception {
        SharedPreferences prefs = page.activity.prefs;
        prefs.edit().putString("savedTN8Host", "https://customer.test/app").commit();
        write("one/a.bin", new byte[70000]);
        // Before any whitelist is set, no local server urls exist, so the answer is an empty
        // object.
        assertEquals("{}", call(1, "getLocalUrls", 1).getString("data"));
        // Rules "/b" to "" and "/a" to "/one" let the local server answer /a.bin from the remote
        // /one/a.bin.
        assertTrue(call(2, "setWhiteList", rules(null, "/b", "", "/a", "/one"), 2).getBoolean("success"));
        JSONObject urls = new JSONObject(call(3, "getLocalUrls", 3).getString("data"));
        assertTrue(urls.getString("secureLocalUrl").matches("https://localhost:\\d+"));
        String local = urls.getString("localUrl");
        assertTrue(local.matches("http://localhost:\\d+"));
        assertEquals(200, get(local + "/a.bin").code());

        String testdef = "(http://customer.test/test/)(.*)/testdef";
        JSONObject answer = call(4, "setWhiteList", rules(null, "/a", "/one", testdef, ""), 4);
        assertEquals("Successfully set the whitelist", answer.getString("data"));
        // The second set replaces the first, so "/b" is gone and the key order is kept as given.
        assertEquals("[/a, " + testdef + "]", page.activity.engine.appState.connectionSettings.entries.keySet().toString());
        assertEquals(200, get(local + "/a.bin").code());
        // Two GETs of /one/a.bin show the read after replacing the rules reached the remote server
        // again instead of a cached copy.
        assertEquals(2, count("GET /one/a.bin"));
        // the http test definition key makes the saved https customer http, on another thread
        for (int i = 0; i < 500 && prefs.getString("savedTN8Host", "").startsWith("https"); i++) {
            // The wait is bounded at 500 rounds of 10 ms, about 5 seconds.
            Thread.sleep(10);
        }
        assertEquals("http://customer.test/app", prefs.getString("savedTN8Host", null));
    }

    @Test
    public void addWhiteListAddsAfterTheFirstMatchClearWhiteListEmptiesAndTheRemoteServerTakesTheRest() throws Exception {
        write("one/x.txt", "one".getBytes());
        write("two/x.txt", "two".getBytes());
        write("two/y.txt", "two y".getBytes());
        call(1, "setWhiteList", rules(null, "/x", "/one"), 1);
        JSONObject added = call(2, "addWhiteList", rules(null, "txt", "/two"), 2);
        assertEquals("Successfully updated the whitelist", added.getString("data"));
        String local = page.activity.engine.appState.getHttpBaseUrl();
        // x.txt matches "/x" first and comes from /one, although the added "txt" rule matches it
        // too.
        assertEquals("one", get(local + "/x.txt").body().string());
        // y.txt matches only the added "txt" rule, so it comes from /two.
        assertEquals("two y", get(local + "/y.txt").body().string());

        assertTrue(call(3, "clearWhiteList", 3).getBoolean("success"));
        // With no rules and no remote server url, the local server answers 500.
        assertEquals(500, get(local + "/x.txt").code());
        assertEquals("Updated remote server url", call(4, "setRemoteServerUrl", page.server.url("/two"), 4).getString("data"));
        // The remote server url now stands in for the rules, so x.txt comes from /two.
        assertEquals("two", get(local + "/x.txt").body().string());
    }

    @Test
    public void everyCallWithBadJsonAnswersInvalidJson() throws Exception {
        String[] methods = {"deleteResponseFile", "loadResponseFile", "preloadResources", "saveResponseFile", "setProxy",
                "setUnlockedEventSupported", "startSRFSetup", "writeLog", "getFromServer", "postToServer"};
        for (int i = 0; i < methods.length; i++) {
            // The first eight methods take one JSON argument. getFromServer and postToServer take
            // an extra empty string before the id.
            JSONObject answer = i < 8 ? call(i, methods[i], "{bad", i) : call(i, methods[i], "{bad", "", i);
            assertFalse(methods[i], answer.getBoolean("success"));
            assertEquals(methods[i], "Invalid JSON provided", answer.getString("data"));
        }
        JSONObject whiteList = call(20, "setWhiteList", "{bad", 20);
        assertFalse(whiteList.getBoolean("success"));
        // setWhiteList answers bad JSON with "General Error", not "Invalid JSON provided".
        assertEquals("General Error", whiteList.getString("data"));
    }
}
