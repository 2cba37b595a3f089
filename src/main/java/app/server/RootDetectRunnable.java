package app.server;

import android.view.View;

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
        activity.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar

        String content = activity.getResources().getString(R.string.root_detect_err);
        activity.loadErrorPage("", content, activity.getResources().getString(R.string.err_8032_num), "", true);
    }
}
