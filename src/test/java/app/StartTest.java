/*
 * Exercises MainActivity start-up under Robolectric by building a second activity, pointing the
 * fixture's page at it and waiting for what its WebView shows or loads. The cases cover a missing
 * config file, a saved customer host and the API version answer.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.pearson.testnav.MainActivity;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppFixture {

    @Test
    public void withoutConfigShowsTheServerErrorForTheDefaultStartPage() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "Pearson/config.properties").delete();
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        page.activity = second.get();
        // Parentheses, dots and the backslash before the quote are escaped so that the literal
        // retry call in the error page matches.
        String error = page.await("page: .*could not be reached.*NavigationBridge.retry\\('http://127.0.0.1:1/index.html','startPage'\\)", 20000);
        // The second activity is destroyed before asserting, so a failed assertion does not leave
        // it running.
        second.destroy();
        assertNotNull(error);
    }

    @Test
    public void startChecksAndLoadsTheSavedCustomer() throws Exception {
        write("customer.html", "<html>customer</html>".getBytes("UTF-8"));
        String url = page.server.url("/customer.html");
        // commit writes synchronously, so the new activity reads the saved host at start-up.
        page.activity.prefs.edit().putString("savedTN8Host", url).commit();
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        page.activity = second.get();
        String load = page.await("load: " + url, 10000);
        second.destroy();
        assertNotNull(load);
        // The recorded HEAD shows the saved url is checked before it is loaded.
        assertTrue(page.server.requests.contains("HEAD /customer.html"));
    }

    @Test
    public void answersTheApiVersion() throws Exception {
        JSONObject answer = call(1, "getAPIVersion", 1);
        assertTrue(answer.getBoolean("success"));
        assertEquals("17", answer.getString("data"));
    }
}
