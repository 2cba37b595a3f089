package app;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import standin.PageStandIn;

/**
 * The shared fixture: the remote server stand-in serves a temporary folder holding a start page,
 * and MainActivity runs against it; the page stand-in calls the bridges and reads the WebView.
 */
@RunWith(AppRunner.class)
public abstract class AppFixture {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public File site;
    public PageStandIn page;

    @Before
    public void startApp() throws Exception {
        site = folder.newFolder("site");
        write("index.html", "<html><body>start</body></html>".getBytes("UTF-8"));
        page = new PageStandIn().start(site, mode());
        assertNotNull(page.await("load: " + page.server.url("/index.html"), 10000));
    }

    @After
    public void stopApp() {
        page.stop();
    }

    public String mode() {
        return "release";
    }

    /** The answer the page got for callbackId, waiting for it up to ten seconds. */
    public JSONObject answer(int callbackId) throws Exception {
        String script = page.await("callback\\(\\{.*\"callbackId\":" + callbackId + "[,}]", 10000);
        assertNotNull("no answer for " + callbackId, script);
        return new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
    }

    public JSONObject call(int callbackId, String bridgeMethod, Object... args) throws Exception {
        page.call("WebApiBridge", bridgeMethod, args);
        return answer(callbackId);
    }

    /** Whitelist JSON: each urlKey and stand-in path pair becomes a rule with the base64 key (null for none). */
    public String rules(String key, String... keyAndPath) throws Exception {
        JSONArray rules = new JSONArray();
        for (int i = 0; i < keyAndPath.length; i += 2) {
            rules.put(new JSONObject().put("urlKey", keyAndPath[i]).put("remoteUrl", page.server.url(keyAndPath[i + 1]))
                    .put("base64Key", key == null ? JSONObject.NULL : key));
        }
        return rules.toString();
    }

    public void write(String path, byte[] content) throws Exception {
        File file = new File(site, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    /** How often the stand-in got this request line. */
    public int count(String request) {
        synchronized (page.server.requests) {
            return Collections.frequency(page.server.requests, request);
        }
    }
}
