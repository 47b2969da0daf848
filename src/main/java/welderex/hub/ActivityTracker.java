package welderex.hub;

import android.app.Activity;

import com.welderex.framework.base.AppBaseApplication;

/**
 * The activity in front of the user: the application's last resumed activity while it is still
 * resumed and alive, null once the app has gone to the background.
 */
public class ActivityTracker {

    private static final ActivityTracker instance = new ActivityTracker();

    private ActivityTracker() {
    }

    public static ActivityTracker getInstance() {
        return instance;
    }

    public Activity getTopActivity() {
        Activity activity = AppBaseApplication.Companion.getApplication().getCurrentActivity();
        if (activity == null || !AppLauncher.INSTANCE.isActivityCurrent(activity)) {
            return null;
        }
        return activity;
    }
}
