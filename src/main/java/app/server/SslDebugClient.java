/*
 * Lets the web view continue past any SSL error when the activity's mode is debug; in every other
 * mode it falls back to the default WebViewClient handling, which cancels the load.
 */
package app.server;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pearson.testnav.MainActivity;

public class SslDebugClient extends WebViewClient {
    public final MainActivity activity;

    public SslDebugClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (activity.mode.equals("debug")) {
            handler.proceed();
        } else {
            super.onReceivedSslError(view, handler, error);
        }
    }
}
