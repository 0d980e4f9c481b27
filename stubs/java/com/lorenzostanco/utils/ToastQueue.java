package com.lorenzostanco.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

/**
 * Stand-in for com.lorenzostanco.utils.ToastQueue (not served): toasts are shown one after the
 * other, each once the previous one's time is over, from any thread.
 */
public class ToastQueue {
	private static long busyUntil = 0;

	public static void enqueue(Context context, int resId, int duration) {
		enqueue(context, context.getString(resId), duration);
	}

	public static synchronized void enqueue(Context context, CharSequence text, int duration) {
		final Context app = context.getApplicationContext();
		long start = Math.max(SystemClock.uptimeMillis(), busyUntil);
		busyUntil = start + (duration == Toast.LENGTH_LONG ? 3500 : 2000);
		new Handler(Looper.getMainLooper()).postAtTime(() -> Toast.makeText(app, text, duration).show(), start);
	}
}
