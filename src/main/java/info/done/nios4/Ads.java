/*
 * Logs at debug level which screen asked for a banner, then returns without showing anything, so
 * that screen keeps running.
 */
package info.done.nios4;

import android.app.Activity;

import timber.log.Timber;

/**
 * Stand-in for the ad banner: an ad service can't be had here, so a screen that asks for a banner
 * gets none and runs on.
 */
public final class Ads {

  private Ads() {
  }

  public static void setupBanner(Activity activity) {
    Timber.d("Ads: no banner for %s (stand-in)", activity.getClass().getSimpleName());
  }
}
