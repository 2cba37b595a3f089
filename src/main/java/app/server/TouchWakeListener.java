/*
 * After an unpin was handled, the first touch clears the flag and shows the presentations again;
 * returning false leaves the touch to the view's normal handling.
 */
package app.server;

import android.view.MotionEvent;
import android.view.View;

import com.pearson.testnav.MainActivity;

public class TouchWakeListener implements View.OnTouchListener {
    public final MainActivity activity;

    public TouchWakeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (activity.unpinHandled) {
            activity.unpinHandled = false;
            activity.showPresentations();
        }
        return false;
    }
}
