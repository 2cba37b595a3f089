/*
 * Drives the activity's navigation and WebView handling under Robolectric. It covers selecting a
 * customer page, the unreachable and SSL error pages with their retry links, returning home, the
 * rooted-device and denied-permission pages, the ready check after a page finishes, and WebView
 * permission grants. Bridge methods are invoked by name through page.call. Outcomes are awaited as
 * log strings matched by pattern: "load: <url>" for a load and "page: ..." for shown page content.
 * The saved customer is checked in the activity's shared preferences under savedTN8Host.
 */
package app;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pearson.testnav.MainActivity;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSslErrorHandler;
import org.robolectric.util.ReflectionHelpers;

public class NavigationTest extends AppFixture {

    /** Selects a customer page of the stand-in as the start page does, and waits until it loads. */
    String customer() throws Exception {
        // Writes a page to the test server and selects it the way the start page does. It then
        // returns that page's URL.
        write("customer.html", "<html>customer</html>".getBytes("UTF-8"));
        String url = page.server.url("/customer.html");
        // Old log entries are cleared so that an earlier load of the same URL cannot satisfy the
        // wait below.
        page.seen.clear();
        page.call("CustomerBridge", "selectCustomer", url);
        assertNotNull(page.await("load: " + url, 10000));
        return url;
    }

    @Test
    public void selectCustomerChecksLoadsAndSavesTheCustomer() throws Exception {
        String url = customer();
        // Selecting a customer first checks the URL with a HEAD request, then loads the page and
        // saves the URL.
        assertTrue(page.server.requests.contains("HEAD /customer.html"));
        assertEquals(url, page.activity.prefs.getString("savedTN8Host", null));
        // getConnectedUrl reports the same URL back through the bridge, under data.
        assertEquals(url, call(1, "getConnectedUrl", 1).getString("data"));
    }

    @Test
    public void unreachableCustomerShowsTheServerErrorAfterThreeChecksAndRetryLoadsIt() throws Exception {
        // late.html has not been written yet, so every check of it fails.
        String url = page.server.url("/late.html");
        page.call("CustomerBridge", "selectCustomer", url);
        // The error page must offer NavigationBridge.retry with the URL and 'testnav', plus
        // returnToHome. The pattern escapes the parentheses of those calls.
        assertNotNull(page.await("page: .*could not be reached.*NavigationBridge.retry\\('" + url
                + "','testnav'\\).*NavigationBridge.returnToHome\\(\\)", 10000));
        // The page is checked exactly three times before the error shows, and a customer that
        // never loaded is not saved.
        assertEquals(3, Collections.frequency(page.server.requests, "HEAD /late.html"));
        assertNull(page.activity.prefs.getString("savedTN8Host", null));
        // Once the file exists, retrying with the same two arguments loads the page.
        write("late.html", "<html>late</html>".getBytes("UTF-8"));
        page.call("NavigationBridge", "retry", url, "testnav");
        assertNotNull(page.await("load: " + url, 10000));
    }

    @Test
    public void chooseNewCustomerGoesToTheStartPageAndReturnToHomeAlsoForgetsTheCustomer() throws Exception {
        // The start page is index.html on the test server, and its load entry is what the waits
        // below look for.
        String start = "load: " + page.server.url("/index.html");
        String url = customer();
        // chooseNewCustomer returns to the start page but keeps the saved customer. returnToHome,
        // further down, also clears it.
        page.call("WebApiBridge", "chooseNewCustomer");
        assertNotNull(page.await(start, 10000));
        assertEquals(url, page.activity.prefs.getString("savedTN8Host", null));
        // A customer is loaded again, because returnToHome should only matter once a customer is
        // current.
        customer();
        page.call("NavigationBridge", "returnToHome");
        assertNotNull(page.await(start, 10000));
        assertNull(page.activity.prefs.getString("savedTN8Host", null));
    }

    /**
     * SslErrorHandler has no public constructor, so the handler is made through reflection. The
     * client is then handed an SSL_UNTRUSTED error for the given certificate, and the returned
     * shadow records whether the client proceeded or cancelled.
     */
    ShadowSslErrorHandler sslError(WebViewClient client, X509Certificate cert) {
        SslErrorHandler handler = ReflectionHelpers.callConstructor(SslErrorHandler.class);
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(cert), "https://127.0.0.1/");
        client.onReceivedSslError(page.activity.webView, handler, error);
        return shadowOf(handler);
    }

    @Test
    public void sslErrorOnATestPageProceedsForTheAppsOwnCertificateOrInDebugModeElseShowsTheError() throws Exception {
        String url = customer();
        WebViewClient client = shadowOf(page.activity.webView).getWebViewClient();
        X509Certificate own = page.activity.selfSignedCert;
        // The other certificate is the app's own with its last encoded byte flipped. That byte
        // lies in the trailing signature, so the result still parses and keeps the same subject
        // and key.
        byte[] bytes = own.getEncoded();
        bytes[bytes.length - 1] ^= 1;
        X509Certificate other = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(bytes));
        assertTrue(sslError(client, own).wasProceedCalled());
        // That near copy is refused, so the client compares more than the subject or the key.
        assertTrue(sslError(client, other).wasCancelCalled());
        // Cancelling shows the verification error page with a retry back to the customer URL.
        assertNotNull(page.await("page: .*could not be verified.*retry\\('" + url + "','testnav'\\)", 5000));
        // In debug mode, the same foreign certificate is accepted.
        page.activity.mode = "debug";
        assertTrue(sslError(client, other).wasProceedCalled());
    }

    @Test
    public void rootedDeviceShowsTheFatalErrorPageAndStartsNothing() throws Exception {
        // The test-keys build tag is what makes this activity treat the device as rooted. The
        // activity is built fresh and replaces page.activity so that the wait watches it.
        ShadowBuild.setTags("test-keys");
        ActivityController<MainActivity> rooted = Robolectric.buildActivity(MainActivity.class).setup();
        page.activity = rooted.get();
        String error = page.await("page: .*rooted.*Error code: 8032", 5000);
        // The activity is destroyed before the assertions, so a failure does not leave it running.
        // The fatal page must lack a retry, and no engine is created.
        rooted.destroy();
        assertNotNull(error);
        assertFalse(error.contains("retry"));
        assertNull(page.activity.engine);
    }

    @Test
    public void deniedPermissionsListTheLabelsOfTheirGroups() throws Exception {
        String[] asked = {WRITE_EXTERNAL_STORAGE, RECORD_AUDIO};
        // Storage is granted and audio recording is denied, so the page lists only the Microphone
        // label, closed by the paragraph end.
        page.activity.onRequestPermissionsResult(1, asked, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        String one = page.await("page: .*without these permissions", 5000);
        assertTrue(one, one.contains("<br><br>Microphone<br></p>") && !one.contains("retry"));
        // The log is cleared so that the second wait cannot match the first page.
        page.seen.clear();
        page.activity.onRequestPermissionsResult(1, asked, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        String both = page.await("page: .*without these permissions", 5000);
        // With both permissions denied, both group labels appear and none of them renders as null.
        assertTrue(both, both.contains("Storage<br>") && both.contains("Microphone<br>") && !both.contains("null"));
    }

    @Test
    public void readyPageGetsItsNativeComponentInitialisedOnce() throws Exception {
        String url = customer();
        WebView view = page.activity.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        // When a page finishes, the client asks the page through evaluateJavascript whether
        // TestEngine exists.
        client.onPageFinished(view, url);
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("if(TestEngine) {return 'ready'}"));
        ValueCallback<String> first = shadowOf(view).getLastEvaluatedJavascriptCallback();
        // A "not ready" answer makes the client ask again with a fresh callback, so it keeps
        // polling until the page is ready.
        first.onReceiveValue("\"not ready\"");
        ValueCallback<String> second = shadowOf(view).getLastEvaluatedJavascriptCallback();
        assertNotSame(first, second);
        // The first "ready" answer runs the native component's initialize script.
        second.onReceiveValue("\"ready\"");
        assertEquals("TestEngine.getNativeComponent().initialize();", shadowOf(view).getLastEvaluatedJavascript());
        // After an unrelated script runs, a late "ready" on the old callback and another
        // onPageFinished both leave "other" as the last script. Initialisation is not repeated.
        view.evaluateJavascript("other", null);
        first.onReceiveValue("\"ready\"");
        client.onPageFinished(view, url);
        assertEquals("other", shadowOf(view).getLastEvaluatedJavascript());
    }

    @Test
    public void pagePermissionRequestsAreGranted() {
        String[] asked = {PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        // A one-slot array lets the anonymous request record what grant received.
        String[][] granted = new String[1][];
        shadowOf(page.activity.webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() {
                return null;
            }

            public String[] getResources() {
                return asked;
            }

            public void grant(String[] resources) {
                granted[0] = resources;
            }

            public void deny() {
            }
        });
        // The client grants exactly the resources the page asked for.
        assertArrayEquals(asked, granted[0]);
    }
}
