/*
 * Handles page events for the main web view. When a page finishes loading, it starts the readiness
 * poll through JsReadyCallback unless the engine already marks the page ready. An SSL error is
 * allowed through only in debug mode or when the server certificate equals the activity's
 * self-signed certificate; otherwise an error page is shown. A key event that follows a handled
 * unpin brings the presentations back.
 */
package app.server;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pearson.testnav.MainActivity;
import com.pearson.testnav.R;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class PageWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public final String url;

    public PageWebViewClient(MainActivity activity, final String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        WhiteListServer engine = activity.engine;
        // The check stops a second poll from starting when a later page load finishes after
        // readiness was already seen.
        if (!engine.pageReady) {
            final String script = "(function() { try {if(TestEngine) {return 'ready'} else {return 'not ready'};} catch (error) {}})();";
            engine.activity.evaluateScript(script, new JsReadyCallback(engine));
        }
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
        SslCertificate cert = error.getCertificate();
        X509Certificate x509Cert = null;
        // SslCertificate gives no X509Certificate directly, so the encoded certificate is read
        // from its saved-state bundle and parsed. If the bytes are missing or fail to parse,
        // x509Cert stays null and only debug mode can let the load continue.
        byte[] bytes = SslCertificate.saveState(cert).getByteArray("x509-certificate");
        if (bytes != null) {
            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                x509Cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(bytes));
            } catch (CertificateException ignored) {
            }
        }
        // X509Certificate equality compares the encoded certificates, so only the exact
        // self-signed certificate matches.
        if (activity.mode.equals("debug") || (x509Cert != null && activity.selfSignedCert.equals(x509Cert))) {
            handler.proceed();
            return;
        }
        MainActivity.LOG.error("SSL error when trying to load webview : {}", error.getPrimaryError());
        MainActivity.showServerError(activity, url, activity.getResources().getString(R.string.ssl_webview_err), "", "testnav");
        // The default WebViewClient handling cancels the load after the error page has been
        // requested.
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public boolean shouldOverrideKeyEvent(final WebView view, final KeyEvent event) {
        // The flag is cleared before presentations are shown, so only the first key event after an
        // unpin triggers them; the event still goes on to default handling.
        if (activity.unpinHandled) {
            activity.unpinHandled = false;
            activity.showPresentations();
        }
        return super.shouldOverrideKeyEvent(view, event);
    }

}
