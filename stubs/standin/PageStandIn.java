package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.pearson.testnav.MainActivity;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the web page that drives the app: Robolectric's WebView runs no JavaScript, so this
 * class calls the registered bridges as the page's script would, and reads what the app shows and
 * evaluates in the WebView. It starts the remote server stand-in on a folder, writes
 * config.properties for it, grants the permissions and starts MainActivity.
 *
 * Run through the README's start command: -Dcalls names a file of bridge calls, one JSON array a
 * line (["WebApiBridge","getAPIVersion",1]; PORT stands for the server stand-in's port), -Dsite the
 * folder to serve (default stubs/site), -Dmode the app's mode.
 */
@RunWith(app.AppRunner.class)
public class PageStandIn {

    public RemoteServerStub server;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public final List<String> seen = new ArrayList<>();
    private WebView lastView;
    private Object lastScript, lastUrl, lastData;

    /** Starts the server stand-in on site and the app against it, then waits until it is quiet. */
    public PageStandIn start(File site, String mode) throws Exception {
        server = new RemoteServerStub(site, 0);
        File appDir = new File(Environment.getExternalStorageDirectory(), "Pearson");
        appDir.mkdirs();
        try (FileWriter out = new FileWriter(new File(appDir, "config.properties"))) {
            out.write("mode=" + mode + "\nstartPageUrl=" + server.url("/index.html") + "\n");
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle(2000);
        return this;
    }

    public void stop() {
        controller.pause().stop().destroy();
        server.stop();
    }

    /** Calls a bridge method as the page's script would; numbers become ints. */
    public void call(String bridge, String name, Object... args) throws Exception {
        Object target = shadowOf(activity.webView).getJavascriptInterface(bridge);
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = args[i] instanceof Number ? ((Number) args[i]).intValue() : args[i];
                }
                method.invoke(target, values);
                return;
            }
        }
        throw new NoSuchMethodException(bridge + "." + name);
    }

    /**
     * Runs the main looper task by task and records every script evaluated and every url or page
     * loaded in the WebView, until nothing happened for half a second or maxMillis passed.
     */
    public List<String> settle(long maxMillis) throws InterruptedException {
        int from = seen.size();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + maxMillis;
        long quiet = System.currentTimeMillis() + 500;
        record();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() < quiet) {
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
                if (record()) {
                    quiet = System.currentTimeMillis() + 500;
                }
            }
        }
        return new ArrayList<>(seen.subList(from, seen.size()));
    }

    /** Runs the main looper until something seen matches the regex, for maxMillis at most. */
    public String await(String regex, long maxMillis) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + maxMillis;
        int checked = 0;
        do {
            record();
            for (; checked < seen.size(); checked++) {
                if (pattern.matcher(seen.get(checked)).find()) {
                    return seen.get(checked);
                }
            }
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private boolean record() {
        int before = seen.size();
        if (activity.webView != lastView) {
            lastView = activity.webView;
            lastScript = lastUrl = lastData = null;
        }
        if (lastView != null) {
            ShadowWebView view = shadowOf(lastView);
            if (view.getLastEvaluatedJavascript() != null && view.getLastEvaluatedJavascript() != lastScript) {
                lastScript = view.getLastEvaluatedJavascript();
                seen.add("script: " + lastScript);
            }
            if (view.getLastLoadedUrl() != null && view.getLastLoadedUrl() != lastUrl) {
                lastUrl = view.getLastLoadedUrl();
                seen.add("load: " + lastUrl);
            }
            if (view.getLastLoadDataWithBaseURL() != null && view.getLastLoadDataWithBaseURL() != lastData) {
                lastData = view.getLastLoadDataWithBaseURL();
                seen.add("page: " + view.getLastLoadDataWithBaseURL().data);
            }
        }
        return seen.size() > before;
    }

    @Test
    public void run() throws Exception {
        start(new File(System.getProperty("site", "stubs/site")), System.getProperty("mode", "release"));
        System.out.println("port " + server.getListeningPort());
        print(seen);
        String port = Integer.toString(server.getListeningPort());
        for (String line : Files.readAllLines(new File(System.getProperty("calls", "stubs/calls.txt")).toPath())) {
            if (line.trim().isEmpty()) {
                continue;
            }
            JSONArray call = new JSONArray(line.replace("PORT", port));
            Object[] args = new Object[call.length() - 2];
            for (int i = 0; i < args.length; i++) {
                args[i] = call.get(i + 2);
            }
            System.out.println("> " + line);
            call(call.getString(0), call.getString(1), args);
            print(settle(5000));
        }
        stop();
    }

    private static void print(List<String> lines) {
        for (String line : lines) {
            System.out.println("  " + line);
        }
    }
}
