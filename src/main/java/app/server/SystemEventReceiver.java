/*
 * Reacts to system broadcasts for the activity. On a proxy change it resolves the proxy for the
 * current page URL and passes it to the engine, falling back to the start page URL when no page
 * URL is set. Nothing happens if the engine does not exist yet.
 */
package app.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.storage.StorageVolume;

import com.pearson.testnav.MainActivity;

import proxy.ProxyResolver;

public class SystemEventReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public SystemEventReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent.getAction().equals(android.net.Proxy.PROXY_CHANGE_ACTION)) {
            if (activity.engine != null) {
                String url = activity.testnavUrl;
                if (url == null) {
                    url = activity.startPageUrl;
                }
                activity.engine.setSystemProxy(ProxyResolver.resolve(url));
            }
        } else {
            if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
                StorageVolume vol = intent.getParcelableExtra(StorageVolume.EXTRA_STORAGE_VOLUME);
            }
        }
    }
}
