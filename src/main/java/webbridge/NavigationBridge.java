package webbridge;

import android.webkit.JavascriptInterface;

import com.pearson.testnav.MainActivity;

public class NavigationBridge {
  public MainActivity mainActivity;

  public NavigationBridge(MainActivity mainActivity) {
    this.mainActivity = mainActivity;
  }

  /**
   * Attempt to retry a request.
   *
   * @param url     URL to use
   * @param webView What type of webview the retry was called from, supplied when called in JS
   */
  @JavascriptInterface
  public void retry(String url, String webView) {
    mainActivity.checkTestnavConnection(url, webView);
  }

  @JavascriptInterface
  public void returnToHome() {
    MainActivity.LOG.info("Clearing saved customer selection");
    // Failing to clear the saved selection is only logged, so the return to the start page below
    // still happens.
    try {
      mainActivity.getPreferences(MainActivity.MODE_PRIVATE).edit().remove("savedTN8Host").apply();
    } catch (Exception e) {
      MainActivity.LOG.error("Unable to clear saved customer selection", e);
    }
    MainActivity.LOG.debug("User has requested to return to the app start page");
    // "startPage" names the calling webview, in the same way as the webView argument of retry.
    mainActivity.checkTestnavConnection(mainActivity.startPageUrl, "startPage");
  }
}
