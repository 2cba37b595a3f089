/*
 * Replaces the activity's content with an error page that lists the permissions that were not
 * granted. Each permission name is mapped to a readable group label through a static map on the
 * activity, which is built the first time it is needed. The labels go into a set, so two
 * permissions in the same group appear only once.
 */
package app.server;

import com.pearson.testnav.MainActivity;
import com.pearson.testnav.R;

import java.util.HashMap;
import java.util.HashSet;

public class PermissionErrorRunnable implements Runnable {
    public final MainActivity activity;
    public final String[] permissions;

    public PermissionErrorRunnable(MainActivity activity, final String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public void run() {
        // The layout is inflated again and the web view is looked up afresh because the error page
        // is loaded into this new view.
        activity.setContentView(R.layout.activity_main);
        activity.keyShortcutsEnabled = false;
        activity.webView = activity.findViewById(R.id.web_view);
        activity.webView.getSettings().setJavaScriptEnabled(true);
        StringBuilder content = new StringBuilder();
        content.append(activity.getResources().getString(R.string.permissions_webview_err)).append("<br><br>");
        HashSet<String> permissionGroups = new HashSet<>();
        // The label map is static, so it is filled once and later runs reuse the strings resolved
        // the first time.
        if (MainActivity.permissionGroupLabels == null) {
            HashMap<String, String> labels = new HashMap<>();
            MainActivity.permissionGroupLabels = labels;
            labels.put("android.permission.WRITE_EXTERNAL_STORAGE",
                    activity.getResources().getString(R.string.storage_permission_group));
            MainActivity.permissionGroupLabels.put("android.permission.RECORD_AUDIO",
                    activity.getResources().getString(R.string.microphone_permission_group));
        }
        for (String permission : this.permissions) {
            String group = MainActivity.permissionGroupLabels.get(permission);
            // A permission with no label, such as android.permission.CAMERA, is listed as CAMERA.
            if (group != null) {
                permissionGroups.add(group);
            } else {
                // permissions without a label are shown by the last part of their name
                permissionGroups.add(permission.substring(permission.lastIndexOf(".") + 1));
            }
        }
        // HashSet order is unspecified, so the groups can appear in any order on the page.
        int length = permissionGroups.size();
        String[] groupNames = new String[length];
        permissionGroups.toArray(groupNames);
        for (int i = 0; i < length; i++) {
            content.append(groupNames[i]).append("<br>");
        }
        activity.loadErrorPage("", content.toString(), "", "", true);
    }
}
