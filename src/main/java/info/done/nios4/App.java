/*
 * Application subclass with static helpers used by the screens: asking for the notification
 * permission, building the app version string and the device name. Screen analytics only go to the
 * log.
 */
package info.done.nios4;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class App extends Application {
	/**
	 * Request code passed to requestPermissions, so the activity's permission result can be
	 * matched to this request.
	 */
	protected static final int REQUEST_NOTIFICATION_PERMISSION = 4817;

	// Chiede il permesso per le notifiche (Android 13+), se non è già concesso
	public static void pnAskNotificationPermission(Activity activity) {
		// Below Android 13 there is no runtime notification permission, so nothing is asked. The
		// dialog also never appears once the permission is granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.POST_NOTIFICATIONS }, REQUEST_NOTIFICATION_PERMISSION);
		}
	}

	// Analytics: nessun servizio qui, la schermata viene solo registrata nel log
	public void analyticsSendScreen(String screen) {
		Log.i("Analytics", "screen: " + screen);
	}

	public static String getAppVersionString(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// The result is the version name followed by the version code in parentheses.
			return info.versionName + " (" + info.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
			// If this app's own package info can't be read, the result is an empty string rather
			// than an exception.
			return "";
		}
	}

	public static String getDeviceName() {
		// trim drops the separating space when MANUFACTURER or MODEL is empty.
		return (Build.MANUFACTURER + " " + Build.MODEL).trim();
	}
}
