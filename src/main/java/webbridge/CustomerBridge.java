/*
 * Exposes one JavaScript-callable method that passes the chosen customer URL to the activity's
 * connection check, tagged "testnav".
 */
package webbridge;

import android.webkit.JavascriptInterface;

import com.pearson.testnav.MainActivity;

public class CustomerBridge {
  public MainActivity mainActivity;

  public CustomerBridge(MainActivity mainActivity) {
    this.mainActivity = mainActivity;
  }

  @JavascriptInterface
  public void selectCustomer(String url) {
    mainActivity.checkTestnavConnection(url, "testnav");
  }
}
