/*
 * Rewrites the saved host URL preference so its scheme matches the engine's current HTTP or HTTPS
 * setting, run as a task that reads state through its WhiteListServer owner.
 */
package app.server;

import com.pearson.testnav.MainActivity;

public class ProtocolFixRunnable implements Runnable {
    public final WhiteListServer owner;

    public ProtocolFixRunnable(WhiteListServer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        String updatedCustomerUrl = null;
        // An empty default starts with neither prefix, so nothing is written when no host has been
        // saved.
        String savedCustomerUrl = owner.activity.prefs.getString("savedTN8Host", "");
        if (owner.activity.engine.appState.useHttp && savedCustomerUrl.startsWith("https:")) {
            updatedCustomerUrl = savedCustomerUrl.replace("https:", "http:");
        } else if (!owner.activity.engine.appState.useHttp && savedCustomerUrl.startsWith("http:")) {
            updatedCustomerUrl = savedCustomerUrl.replace("http:", "https:");
        }
        // Null means the saved scheme already matches the current setting, so the preference is
        // left untouched.
        if (updatedCustomerUrl != null) {
            MainActivity.LOG.debug("Protocol mismatch between saved customer and current customer, updating saved customer");
            // apply() commits to memory at once and writes to disk in the background, so this
            // thread is not blocked.
            owner.activity.prefs.edit().putString("savedTN8Host", updatedCustomerUrl).apply();
        }
    }
}
