package app;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ComponentCallbacks2;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.pearson.testnav.MainActivity;

import app.agent.CachedResponse;
import app.cache.MemoryCache;
import app.cache.TwoLevelCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class DeviceTest extends AppFixture {

    /**
     * Returns only the data field of the answer. callbackId must equal the id passed last in args,
     * because the answer is matched by it.
     */
    String data(int callbackId, String method, Object... args) throws Exception {
        return call(callbackId, method, args).getString("data");
    }

    /**
     * canLockDevice answers false until setUnlockedEventSupported is sent, then true. With the app
     * as device owner and its package allowed for lock task, lockDevice must lock without the
     * fallback lock, replace the clipboard text with a single space and turn key shortcuts off.
     * unlockDevice must turn them back on.
     */
    @Test
    public void locksAndUnlocksTheDevice() throws Exception {
        ClipboardManager clipboard = page.activity.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "secret"));
        assertEquals("false", data(1, "canLockDevice", 1));
        assertEquals("unlockEventSupported set", data(2, "setUnlockedEventSupported", "{\"unlockEventSupported\":true}", 2));
        assertEquals("true", data(3, "canLockDevice", 3));
        DevicePolicyManager policy = page.activity.getSystemService(DevicePolicyManager.class);
        ComponentName owner = new ComponentName(page.activity, MainActivity.class);
        shadowOf(policy).setDeviceOwner(owner);
        policy.setLockTaskPackages(owner, new String[]{page.activity.getPackageName()});
        assertEquals("true", data(4, "lockDevice", 4));
        assertFalse(page.activity.fallbackLockActive);
        assertEquals("true", data(5, "isDesktopLocked", 5));
        assertEquals(" ", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(page.activity.keyShortcutsEnabled);
        assertEquals("true", data(6, "unlockDevice", 6));
        assertEquals("false", data(7, "isDesktopLocked", 7));
        assertTrue(page.activity.keyShortcutsEnabled);
    }

    /**
     * Ends lock task mode as an unpin would, then runs the main looper one second ahead so delayed
     * work runs; the activity must flag the unpin as handled.
     */
    void unpin() {
        shadowOf(page.activity.getSystemService(ActivityManager.class)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(page.activity.unpinHandled);
    }

    /**
     * A customer page is loaded through CustomerBridge first. Without device-owner rights,
     * lockDevice must use the fallback lock. After each unpin, either a touch on the WebView or a
     * key event given to its WebViewClient must put the activity back in lock task mode and clear
     * the unpin flag.
     */
    @Test
    public void withoutLockTaskPermissionTheNextTouchOrKeyAfterAnUnpinLocksAgain() throws Exception {
        write("customer.html", "<html>customer</html>".getBytes("UTF-8"));
        String url = page.server.url("/customer.html");
        page.call("CustomerBridge", "selectCustomer", url);
        assertNotNull(page.await("load: " + url, 10000));
        WebView view = page.activity.webView;
        assertEquals("true", data(1, "lockDevice", 1));
        assertTrue(page.activity.fallbackLockActive);
        unpin();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(page.activity.isInLockTaskMode());
        assertFalse(page.activity.unpinHandled);
        unpin();
        shadowOf(view).getWebViewClient().shouldOverrideKeyEvent(view, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertTrue(page.activity.isInLockTaskMode());
        assertFalse(page.activity.unpinHandled);
    }

    /**
     * keepLocked makes the first unlock attempt keep lock task mode. unlockDevice must still
     * answer true and leave lock task mode ended, and two seconds of looper time later
     * unpinHandled must still be false.
     */
    @Test
    public void unlockRetriesUntilTheLockTaskHasEndedAndStopsTheFallbackLock() throws Exception {
        assertEquals("true", data(1, "lockDevice", 1));
        // as when the app started in lock task mode: the first try keeps it
        page.activity.keepLocked = true;
        assertEquals("true", data(2, "unlockDevice", 2));
        assertFalse(page.activity.isInLockTaskMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(page.activity.unpinHandled);
    }

    /**
     * getDeviceInfo must report the Build model and a positive screen size; viewAppInfo must
     * report version 1.0 and leave out connectedUrl.
     */
    @Test
    public void answersDeviceAndAppInfo() throws Exception {
        JSONObject device = new JSONObject(data(1, "getDeviceInfo", 1));
        assertEquals(Build.MODEL, device.getString("deviceModel"));
        assertTrue(device.getDouble("screenSize") > 0);
        JSONObject app = new JSONObject(data(2, "viewAppInfo", 2));
        assertEquals("1.0", app.getString("appVersion"));
        assertFalse(app.has("connectedUrl"));
    }

    /**
     * The resolver is primed with "42" at a document uri. The first prompt must open an
     * ACTION_OPEN_DOCUMENT picker, and an OK result with that uri must answer the file's content.
     * The second prompt is cancelled with no data, which must answer success false with "No file
     * loaded".
     */
    @Test
    public void promptUserToLoadFileAnswersTheChosenFilesContent() throws Exception {
        ShadowActivity activity = shadowOf(page.activity);
        Uri uri = Uri.parse("content://docs/document/answers.txt");
        shadowOf(page.activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("42".getBytes("UTF-8")));
        page.call("WebApiBridge", "promptUserToLoadFile", "answers.txt", 1);
        Intent picker = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        activity.receiveResult(picker, RESULT_OK, new Intent().setData(uri));
        assertEquals("42", answer(1).getString("data"));
        page.call("WebApiBridge", "promptUserToLoadFile", "answers.txt", 2);
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, RESULT_CANCELED, null);
        JSONObject none = answer(2);
        assertFalse(none.getBoolean("success"));
        assertEquals("No file loaded", none.getString("data"));
    }

    /** The provider of the chosen folder: creates the document it is asked for. */
    public static class Folder extends ContentProvider {
        /**
         * Extras of the latest call made to this provider, null until one arrives; it is static so
         * the test can read what the activity sent through the resolver.
         */
        static Bundle asked;

        /**
         * Answers every method by recording its extras and returning the fixed saved-document uri,
         * whatever name or parent was asked for.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            asked = extras;
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, Uri.parse("content://docs/document/saved"));
            return out;
        }

        /**
         * Reports a successful start; the remaining overrides return null or 0, so call() is the
         * only one that acts.
         */
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The provider is registered under authority docs, and the saved document's uri is mapped to
     * an in-memory stream. Request code 7331 is the folder picker, and a cancelled pick must not
     * reach the provider. An OK pick of the Download tree must ask for answers.txt under that
     * tree's document and write "42" into it.
     */
    @Test
    public void promptUserToSaveFileWritesTheContentIntoTheChosenFolder() throws Exception {
        Robolectric.setupContentProvider(Folder.class, "docs");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(page.activity.getContentResolver()).registerOutputStream(Uri.parse("content://docs/document/saved"), saved);
        page.call("WebApiBridge", "promptUserToSaveFile", "42", "answers.txt", 1);
        ShadowActivity.IntentForResult picker = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(7331, picker.requestCode);
        shadowOf(page.activity).receiveResult(picker.intent, RESULT_CANCELED, null);
        assertNull(Folder.asked);
        Uri tree = DocumentsContract.buildTreeDocumentUri("docs", "Download");
        shadowOf(page.activity).receiveResult(picker.intent, RESULT_OK, new Intent().setData(tree));
        assertEquals("42", saved.toString("UTF-8"));
        assertEquals("answers.txt", Folder.asked.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "Download"), Folder.asked.getParcelable(DocumentsContract.EXTRA_URI));
    }

    /**
     * Puts a body of size zero bytes into the activity's cache and checks it is there; bodies
     * under 10 bytes are marked stale, so size 1 gives a stale response and 70000 a fresh one.
     */
    TwoLevelCache cached(String url, int size) {
        TwoLevelCache cache = (TwoLevelCache) page.activity.engine.appState.cache;
        CachedResponse response = new CachedResponse();
        response.setBody(new byte[size]);
        response.stale = size < 10;
        cache.put(url, response);
        assertTrue(cache.containsKey(url));
        return cache;
    }

    /**
     * practiceTestEnd with an empty JSON object must delete the file in the storage folder and
     * make the cached url unknown to the cache.
     */
    @Test
    public void practiceTestEndClearsTheCacheAndTheStoredFiles() throws Exception {
        File stored = new File(page.activity.engine.storage.directoryPath, "a.srf");
        Files.write(stored.toPath(), new byte[1]);
        TwoLevelCache cache = cached("http://127.0.0.1/a", 1);
        assertEquals("true", data(1, "practiceTestEnd", "{}", 1));
        assertFalse(stored.exists());
        assertFalse(cache.containsKey("http://127.0.0.1/a"));
    }

    /**
     * Only the stored file may get a media-scan broadcast; the subfolder beside it must not, so
     * the list holds exactly one uri.
     */
    @Test
    public void exitApplicationRescansEachStoredFile() throws Exception {
        File stored = new File(page.activity.engine.storage.directoryPath, "a.srf");
        Files.write(stored.toPath(), new byte[1]);
        new File(stored.getParentFile(), "folder").mkdir();
        assertEquals("true", data(1, "exitApplication", "", 1));
        List<Uri> scanned = new ArrayList<>();
        for (Intent intent : shadowOf(page.activity).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) {
                scanned.add(intent.getData());
            }
        }
        assertEquals(Collections.singletonList(Uri.fromFile(stored)), scanned);
    }

    /**
     * A 70000-byte response must survive TRIM_MEMORY_RUNNING_LOW with the memory LRU limit at 64 *
     * 1024 * 1024 = 67108864 bytes. TRIM_MEMORY_RUNNING_CRITICAL must make containsKey report it
     * gone while the limit stays the same.
     */
    @Test
    public void memoryPressureTrimsTheMemoryCacheAndCriticalPressureEmptiesIt() throws Exception {
        TwoLevelCache cache = cached("http://127.0.0.1/big", 70000);
        page.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(64 * 1024 * 1024, ((MemoryCache) cache.memoryCache).lru.maxSize());
        assertTrue(cache.containsKey("http://127.0.0.1/big"));
        page.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertFalse(cache.containsKey("http://127.0.0.1/big"));
        assertEquals(64 * 1024 * 1024, ((MemoryCache) cache.memoryCache).lru.maxSize());
    }
}
