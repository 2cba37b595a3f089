/*
 * Grants every web permission request for all the resources it names, such as microphone or
 * camera, with no prompt; the activity passed in is not kept.
 */
package app.server;

import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import com.pearson.testnav.MainActivity;

public class PermissionChromeClient extends WebChromeClient {
    public PermissionChromeClient(MainActivity activity) {
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        request.grant(request.getResources());
    }
}
