/*
 * Shows the root-detection error page. It rebuilds the main layout, turns off key shortcuts, gets
 * the web view again with JavaScript enabled, applies the immersive system UI flags, and then
 * loads the message with its error number.
 */
package app.server;

import com.pearson.testnav.MainActivity;
import com.pearson.testnav.R;

public class RootDetectRunnable implements Runnable {
    public final MainActivity activity;

    public RootDetectRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.setContentView(R.layout.activity_main);
        activity.keyShortcutsEnabled = false;
        activity.webView = activity.findViewById(R.id.web_view);
        activity.webView.getSettings().setJavaScriptEnabled(true);
        activity.decorView.setSystemUiVisibility(MainActivity.IMMERSIVE);

        String content = activity.getResources().getString(R.string.root_detect_err);
        activity.loadErrorPage("", content, activity.getResources().getString(R.string.err_8032_num), "", true);
    }
}
