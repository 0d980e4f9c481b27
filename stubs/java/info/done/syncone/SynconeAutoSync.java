/*
 * Stand-in for the maker's SQLite data and sync library (info.done.syncone), written from its
 * callers: the automatic sync a little after local changes (Syncone.flagAutoSync).
 */
package info.done.syncone;

import android.os.Handler;
import android.os.Looper;

public class SynconeAutoSync {

	/** Changes made within this time go in one sync. */
	static final long DELAY_MS = 5000;

	private static Handler handler;
	private static Syncone pending;
	private static final Runnable RUN = () -> {
		Syncone s = pending;
		pending = null;
		if (s != null) s.sync();
	};

	static synchronized void flag(Syncone syncone) {
		if (handler == null) handler = new Handler(Looper.getMainLooper());
		pending = syncone;
		handler.removeCallbacks(RUN);
		handler.postDelayed(RUN, DELAY_MS);
	}

	/** Forgets the pending sync and the cached databases (user change, logout). */
	public static synchronized void reset() {
		if (handler != null) handler.removeCallbacks(RUN);
		pending = null;
		Syncone.current = null;
	}
}
