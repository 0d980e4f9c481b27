package com.lorenzostanco.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Stand-in for com.lorenzostanco.utils.ToastQueue (not served): toasts are shown one after the
 * other, each after the previous one's duration, from any thread.
 */
public class ToastQueue {
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static final Queue<Toast> queue = new ArrayDeque<>();
	private static boolean showing = false;

	public static void enqueue(Context context, int resId, int duration) {
		enqueue(context, context.getString(resId), duration);
	}

	public static void enqueue(Context context, CharSequence text, int duration) {
		final Context app = context.getApplicationContext();
		handler.post(() -> {
			queue.add(Toast.makeText(app, text, duration));
			if (!showing) next();
		});
	}

	private static void next() {
		Toast toast = queue.poll();
		showing = toast != null;
		if (toast == null) return;
		toast.show();
		handler.postDelayed(ToastQueue::next, toast.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000);
	}
}
