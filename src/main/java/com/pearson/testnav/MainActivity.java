/*
 * Builds, once the device passes a root check and every needed permission is granted, the local
 * services that back the WebView: config from config.properties, a two-level response cache, the
 * caching http client, the local servers, the response-file store, two command dispatchers and
 * three JavaScript bridges. It then checks the saved customer url, or the start page, on a
 * background thread and loads whichever answers. Results go back to the page through
 * sendCallbackToWeb, which runs script on the UI thread. It also keeps the lock-task and pinning
 * state, answers the file picker, and in onDestroy stops the dispatchers, receiver and servers
 * that start created.
 */
package com.pearson.testnav;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.gson.Gson;

import app.agent.AgentResult;
import app.agent.UrlRouter;
import app.cache.DiskCache;
import app.cache.MemoryCache;
import app.cache.TwoLevelCache;
import app.command.CommandDispatcher;
import app.command.CommandThreadFactory;
import app.command.PreloadThreadFactory;
import app.core.CommandHandler;
import app.core.ServiceContext;
import app.core.WhiteListHandler;
import app.http.CachingHttpClient;
import app.http.HttpServerManager;
import app.server.PageWebViewClient;
import app.server.PermissionChromeClient;
import app.server.PermissionErrorRunnable;
import app.server.RootDetectRunnable;
import app.server.SslDebugClient;
import app.server.SystemEventReceiver;
import app.server.TouchWakeListener;
import app.server.WhiteListServer;
import app.srf.SrfFile;
import app.srf.SrfService;
import io.IoUtils;
import logging.LogSettings;
import storage.StorageManager;
import transform.BodyTransform;
import webbridge.CustomerBridge;
import webbridge.NavigationBridge;
import webbridge.ResultSender;
import webbridge.WebApiBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one activity: builds the local services, registers the JavaScript bridges and shows the start
 * page (or the saved customer's page) in its WebView.
 */
public class MainActivity extends Activity {

    public static final Logger LOG = LoggerFactory.getLogger(MainActivity.class);

    /**
     * Classpath resource read by readDeviceInfo and also handed, with the password below, to
     * HttpServerManager.
     */
    public static final String KEY_STORE = "/localhost.p12";
    public static final String KEY_STORE_PASSWORD = "changeit";
    /**
     * onCreate requests only those not yet granted; start runs only after every one is granted.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
    public static final int PERMISSION_REQUEST = 1;
    /**
     * Request codes onActivityResult tells apart: a load answers the page with the picked file's
     * text, a save writes pendingFileContent into a picked folder.
     */
    public static final int LOAD_FILE_REQUEST = 7332;
    public static final int SAVE_FILE_REQUEST = 7331;
    /**
     * Applied to the decor view by updateLockUi: sticky immersive mode that hides the status and
     * navigation bars, with a stable layout so content does not jump as bars appear.
     */
    public static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

    public static HashMap<String, String> permissionGroupLabels;

    /**
     * Null until start runs, so onTrimMemory and onDestroy check it before use.
     */
    public WhiteListServer engine;
    public WebView webView;
    public View decorView;
    public SharedPreferences prefs;
    public String mode;
    public String startPageUrl;
    public String testnavUrl;
    public X509Certificate selfSignedCert;
    public Double screenSizeInches;
    public String deviceModel;
    public String appVersionName;

    public boolean keyShortcutsEnabled = true;
    public boolean lockTaskChecked;
    public boolean lockTaskWasActive;
    public boolean fallbackLockActive;
    /**
     * The current fallback watch; a run that finds this field pointing elsewhere, or null, stops
     * without posting itself again.
     */
    public Runnable lockTask;
    public boolean lockTaskPending;
    public boolean keepLocked;
    public boolean unpinHandled;
    public final LockController lockController = new LockController();

    /**
     * Filled before a save request; onActivityResult writes pendingFileContent under
     * pendingFileName.
     */
    public String pendingFileContent;
    public String pendingFileName;
    /**
     * Id of the page call waiting on the load picker; cleared once answered.
     */
    public Integer pendingLoadCallbackId;

    /**
     * Bound to the main looper, so the fallback watch runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept so onDestroy can stop every dispatcher that startDispatcher launched.
     */
    public final List<CommandDispatcher> dispatchers = new ArrayList<>();
    public SystemEventReceiver receiver;

    /**
     * lock() clears the clipboard and turns the key shortcuts off; disable() turns them back on.
     */
    public class LockController {
        /**
         * Uses engine, so it needs start to have run first.
         */
        public void lock() {
            engine.clearClipboard();
            keyShortcutsEnabled = false;
        }

        public void disable() {
            keyShortcutsEnabled = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        decorView = getWindow().getDecorView();
        prefs = getPreferences(MODE_PRIVATE);
        // A rooted device gets the RootDetectRunnable screen and returns before anything is built,
        // leaving engine and receiver null.
        if (isRooted()) {
            runOnUiThread(new RootDetectRunnable(this));
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // With nothing missing start runs at once; otherwise it waits for
        // onRequestPermissionsResult.
        if (missing.isEmpty()) {
            start();
        } else {
            requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        // Any denied permission stops start and shows the denied names instead.
        if (denied.isEmpty()) {
            start();
        } else {
            runOnUiThread(new PermissionErrorRunnable(this, denied.toArray(new String[0])));
        }
    }

    /**
     * True when the build tags contain "test-keys" or any of the four su or Superuser paths
     * exists.
     */
    public static boolean isRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads config.properties, builds the local services and bridges, and checks the first page.
     */
    public void start() {
        File appDir = new File(Environment.getExternalStorageDirectory(), "Pearson");
        Properties config = new Properties();
        File configFile = new File(appDir, "config.properties");
        // A missing or unreadable file leaves config empty, so the string resource defaults apply
        // below.
        if (configFile.isFile()) {
            try (InputStream in = new FileInputStream(configFile)) {
                config.load(in);
            } catch (Exception e) {
                LOG.error("Unable to read config.properties : {}", e.getMessage());
            }
        }
        // Only the exact value "debug" turns on ignoreSslErrors further down.
        mode = config.getProperty("mode", getString(R.string.default_mode));
        startPageUrl = config.getProperty("startPageUrl", getString(R.string.default_start_page_url));

        LogSettings.logDirectory = new File(appDir, "logs").getAbsolutePath();
        try {
            LogSettings.switchLogs("{}");
        } catch (Exception e) {
            LOG.error("Unable to open the log file : {}", e.getMessage());
        }
        readDeviceInfo();

        ServiceContext context = new ServiceContext();
        context.connectionSettings = new UrlRouter();
        // The disk level gets 256L*1024*1024 = 268,435,456 bytes; the memory level 128*1024*1024 =
        // 134,217,728 bytes, which still fits an int.
        context.cache = new TwoLevelCache(new DiskCache(getCacheDir(), 256L * 1024 * 1024), new MemoryCache(128 * 1024 * 1024));
        // The client takes the cache, so the cache must be assigned first.
        context.httpClient = new CachingHttpClient(context.cache);
        HttpServerManager servers = new HttpServerManager(WhiteListServer.PORT, KEY_STORE, KEY_STORE_PASSWORD);
        // The server manager reads the shared context, and getHttpBaseUrl casts servers back to
        // HttpServerManager.
        servers.settings = context;
        context.servers = servers;
        // One directory serves both the response-file store and StorageManager.
        String srfDirectory = new File(appDir, "SRF").getAbsolutePath();
        SrfService srfService = new SrfService();
        srfService.primary = new SrfFile(srfDirectory, false);
        context.srfStore = srfService;
        context.transform = new BodyTransform();
        context.ignoreSslErrors = mode.equals("debug");
        // The handlers take the context itself; ResultSender(this) is the callback that
        // PreloadBatch.fail and others answer the page with.
        context.handler = new CommandHandler(context);
        context.whiteListHandler = new WhiteListHandler(context);
        context.callback = new ResultSender(this);
        StorageManager storage = new StorageManager(this, srfDirectory);
        storage.reset();
        engine = new WhiteListServer((ClipboardManager) getSystemService(CLIPBOARD_SERVICE), this, context, storage);

        // Two dispatchers, each with a fixed pool of two threads: mode 0 with the command thread
        // factory, mode 1 with the preload one.
        startDispatcher(Executors.newFixedThreadPool(2, new CommandThreadFactory()), context, 0);
        startDispatcher(Executors.newFixedThreadPool(2, new PreloadThreadFactory()), context, 1);

        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.web_view);
        // JavaScript must be enabled for the page to reach the three bridges added below by name,
        // for example NavigationBridge, which the error page links call.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(new WebApiBridge(engine), "WebApiBridge");
        webView.addJavascriptInterface(new NavigationBridge(this), "NavigationBridge");
        webView.addJavascriptInterface(new CustomerBridge(this), "CustomerBridge");
        webView.setWebChromeClient(new PermissionChromeClient(this));
        webView.setOnTouchListener(new TouchWakeListener(this));

        receiver = new SystemEventReceiver(this);
        IntentFilter filter = new IntentFilter(android.net.Proxy.PROXY_CHANGE_ACTION);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // One receiver hears both proxy changes and media mounts.
        registerReceiver(receiver, filter, RECEIVER_EXPORTED);

        // Lock state already active at launch carries over into keepLocked.
        keepLocked = isInLockTaskMode();
        // The saved host is written only after a "testnav" url proved reachable, so a later launch
        // goes straight to it.
        String savedHost = prefs.getString("savedTN8Host", null);
        if (savedHost != null) {
            checkTestnavConnection(savedHost, "testnav");
        } else {
            checkTestnavConnection(startPageUrl, "startPage");
        }
    }

    public void startDispatcher(ExecutorService executor, ServiceContext context, int dispatcherMode) {
        CommandDispatcher dispatcher = new CommandDispatcher(executor, context, dispatcherMode);
        dispatchers.add(dispatcher);
        // Each dispatcher loop gets its own plain thread and hands work to its executor.
        new Thread(dispatcher).start();
    }

    public void readDeviceInfo() {
        try {
            try (InputStream in = MainActivity.class.getResourceAsStream(KEY_STORE)) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
                // Takes the first alias in the keystore; any failure only logs and leaves
                // selfSignedCert null.
                selfSignedCert = (X509Certificate) keyStore.getCertificate(keyStore.aliases().nextElement());
            }
        } catch (Exception e) {
            LOG.error("Unable to read the app's certificate : {}", e.getMessage());
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Diagonal in inches from pixels over dpi on each axis: 1600x2560 px at 320 dpi gives 5 by
        // 8 inches, so hypot gives about 9.43.
        screenSizeInches = Math.hypot(metrics.widthPixels / (double) metrics.xdpi, metrics.heightPixels / (double) metrics.ydpi);
        deviceModel = Build.MODEL;
        try {
            appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.error("Unable to read the app version : {}", e.getMessage());
        }
    }

    /**
     * Checks the url off the UI thread, then loads it, or shows the server error page.
     */
    public void checkTestnavConnection(final String url, final String webViewType) {
        // The reachability check blocks on the network, so it runs on a new thread and its outcome
        // is applied on the UI thread.
        new Thread(() -> {
            final boolean reachable = engine.connectionCheck(url, 3);
            runOnUiThread(() -> {
                if (!reachable) {
                    // Empty code, so the error page shows no code line but keeps its retry and
                    // home links.
                    showServerError(this, url, getString(R.string.server_err), "", webViewType);
                    return;
                }
                // Only a "testnav" url is saved and given to engine and PageWebViewClient; any
                // other type gets SslDebugClient and nothing is saved.
                if (webViewType.equals("testnav")) {
                    prefs.edit().putString("savedTN8Host", url).apply();
                    testnavUrl = url;
                    engine.connectedUrl = url;
                    webView.setWebViewClient(new PageWebViewClient(this, url));
                } else {
                    webView.setWebViewClient(new SslDebugClient(this));
                }
                webView.loadUrl(url);
            });
        }).start();
    }

    public static void showServerError(final MainActivity activity, final String url, final String message, final String code,
                                       final String webViewType) {
        activity.runOnUiThread(() -> activity.loadErrorPage(url, message, code, webViewType, false));
    }

    /**
     * Shows an error page; one that is not fatal links back to retry the url and to the start page.
     */
    public void loadErrorPage(String url, String message, String code, String webViewType, boolean fatal) {
        StringBuilder html = new StringBuilder("<html><body><p>").append(message).append("</p>");
        // The code line appears only for a non-empty code.
        if (!code.isEmpty()) {
            html.append("<p>").append(getString(R.string.error_code)).append(' ').append(code).append("</p>");
        }
        if (!fatal) {
            // Retry passes the url and webViewType back to NavigationBridge.retry, so the same
            // check runs again.
            html.append("<p><a href=\"javascript:NavigationBridge.retry('").append(url).append("','").append(webViewType)
                    .append("')\">").append(getString(R.string.retry)).append("</a></p>")
                    .append("<p><a href=\"javascript:NavigationBridge.returnToHome()\">").append(getString(R.string.home))
                    .append("</a></p>");
        }
        html.append("</body></html>");
        webView.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);
    }

    public void sendCallbackToWeb(AgentResult result) {
        // Gson writes the result as a JSON object literal, for example
        // {"success":true,"callbackId":5,"data":"x"}, leaving out null fields such as headers.
        evaluateScript("TestEngine.getNativeComponent().callback(" + new Gson().toJson(result) + ");", null);
    }

    public void evaluateScript(final String script, final ValueCallback<String> callback) {
        // WebView calls must be made on the UI thread, so the script is posted there; callback may
        // be null.
        runOnUiThread(() -> webView.evaluateJavascript(script, callback));
    }

    public boolean isLockTaskPermitted() {
        DevicePolicyManager policyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        return policyManager.isLockTaskPermitted(getPackageName());
    }

    public boolean isInLockTaskMode() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Any state other than NONE, whether fully locked or only pinned, counts as locked.
        return activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    /**
     * Without lock task permission the app is only pinned, which the user can end: watch for that
     * once a second, and mark it so that the next touch or key locks again.
     */
    public void startFallbackLock() {
        lockTaskPending = true;
        lockTask = new Runnable() {
            @Override
            public void run() {
                // Replacing or nulling lockTask ends this loop at its next tick, so a second call
                // to startFallbackLock retires the first watch.
                if (lockTask != this) {
                    return;
                }
                // Pinning the user has ended shows up here as lock task mode being off.
                if (!isInLockTaskMode()) {
                    unpinHandled = true;
                }
                // Posts itself again every 1000 ms until lockTask no longer points to it.
                handler.postDelayed(this, 1000);
            }
        };
        handler.postDelayed(lockTask, 1000);
    }

    public void updateLockUi() {
        decorView.setSystemUiVisibility(IMMERSIVE);
    }

    public void handleUnlockError() {
        // Both lock flags drop together, so later checks treat the device as unlocked.
        keepLocked = false;
        fallbackLockActive = false;
    }

    public void showPresentations() {
        // Pins or locks the task first, then clears the clipboard and turns off shortcuts, then
        // hides the system bars.
        startLockTask();
        lockController.lock();
        updateLockUi();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (engine != null) {
            // Levels at or above RUNNING_CRITICAL pass true; by the platform's numbering that
            // includes UI_HIDDEN and the background levels.
            engine.trimMemoryCache(level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        }
    }

    public void openFilePicker(String fileName, int callbackId) {
        // Only one load can wait: a later call replaces the stored id, so only the latest request
        // gets an answer.
        pendingLoadCallbackId = callbackId;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        startActivityForResult(intent, LOAD_FILE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null when the picker was cancelled or returned no data.
        Uri uri = (resultCode == RESULT_OK && data != null) ? data.getData() : null;
        if (requestCode == LOAD_FILE_REQUEST && pendingLoadCallbackId != null) {
            // Starts as a failure, so a cancel or a read error still answers the page, exactly
            // once.
            AgentResult result = new AgentResult(false, pendingLoadCallbackId, "No file loaded", null);
            if (uri != null) {
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    result = new AgentResult(true, pendingLoadCallbackId, new String(IoUtils.readBytes(in), "UTF-8"), null);
                } catch (Exception e) {
                    LOG.error("Unable to read the chosen file : {}", e.getMessage());
                }
            }
            // Cleared before sending, so later results for this code are ignored until the next
            // openFilePicker.
            pendingLoadCallbackId = null;
            sendCallbackToWeb(result);
        } else if (requestCode == SAVE_FILE_REQUEST && uri != null) {
            try {
                // The picked uri is a folder tree; the document is created inside its root as
                // text/plain under pendingFileName and written as UTF-8.
                Uri folder = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
                Uri file = DocumentsContract.createDocument(getContentResolver(), folder, "text/plain", pendingFileName);
                try (OutputStream out = getContentResolver().openOutputStream(file)) {
                    out.write(pendingFileContent.getBytes("UTF-8"));
                }
            } catch (Exception e) {
                // A save failure is only logged; the page is not told.
                LOG.error("Unable to save the file into the chosen folder : {}", e.getMessage());
            }
        }
    }

    public void showConfigPropertiesDialog() {
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setMessage(R.string.config_removed)
                .setPositiveButton(android.R.string.ok, null)
                .show());
    }

    @Override
    protected void onDestroy() {
        for (CommandDispatcher dispatcher : dispatchers) {
            // Stops the dispatcher loops; shutdown lets queued executor tasks finish but takes no
            // new ones.
            dispatcher.running = false;
            dispatcher.executor.shutdown();
        }
        // Ends the fallback watch at its next tick.
        lockTask = null;
        // Receiver and engine stay null when start never ran, as on a rooted device or with denied
        // permissions.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (engine != null) {
            ((HttpServerManager) engine.appState.servers).stopServers();
        }
        super.onDestroy();
    }
}
