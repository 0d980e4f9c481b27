/*
 * Applies fade transitions to activities and locks or unlocks their screen orientation.
 */
package info.done.nios4.utils.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * Transitions and orientation lock for activities. A null activity is ignored.
 */
public class ActivityUtils {

    public static void overrideTransitionOpenWithFade(Activity activity) {
        // To take effect it must follow startActivity or finish.
        if (activity != null) activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void overrideTransitionCloseWithFade(Activity activity) {
        if (activity != null) activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Keeps the orientation the activity has now until unlockOrientation().
     */
    public static void lockCurrentOrientation(Activity activity) {
        if (activity == null) return;
        int orientation = activity.getResources().getConfiguration().orientation;
        // The sensor variants still allow the 180-degree turn within the kept orientation; any
        // orientation other than landscape locks to portrait.
        activity.setRequestedOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    public static void unlockOrientation(Activity activity) {
        // Hands orientation back to the system.
        if (activity != null) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
