package com.google.firebase.crashlytics;

import android.util.Log;

/** Stand-in for Firebase Crashlytics (crash reporting can't be had here): it only logs. */
public class FirebaseCrashlytics {
	private static final String TAG = "Crashlytics";
	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public void setUserId(String id) {
		Log.d(TAG, "user id: " + id);
	}

	public void setCustomKey(String key, String value) {
		Log.d(TAG, key + " = " + value);
	}

	/**
	 * Only logs, unlike Crashlytics, which keeps the exception as a non-fatal report for upload.
	 */
	public void recordException(Throwable throwable) {
		Log.e(TAG, "recorded exception", throwable);
	}
}
