/*
 * Merges a list of page PDF files into one PDF named after the catalog and hands it to the
 * share-or-view helper. onPreExecute shows a progress overlay and takes a wake lock on the UI
 * thread, doInBackground builds the merged file, and onPostExecute releases the lock, dismisses
 * the overlay and either shares the result or shows an error toast. The activity is held weakly,
 * and each step first checks that it still exists. A null result means failure: no activity, no
 * pages, a missing page file or an I/O error.
 */
package info.done.nios4.moduli.cataloghi.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorenzostanco.utils.ProgressOverlay;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility;

import info.done.nios4.R;
import info.done.nios4.utils.io.FileSharingUtils;
import info.done.nios4.utils.io.FilenameUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class CatalogoMergeAndShareTask extends AsyncTask<Void, Void, File> {
	private final ArrayList<File> pages;
	/**
	 * Held weakly so the task does not keep a finished activity alive; if it has been collected,
	 * no overlay, wake lock or result UI is shown.
	 */
	private WeakReference<AppCompatActivity> activity;
	private String catalogName;
	private ProgressDialog progress = null;

	private PowerManager.WakeLock wakeLock = null;

	public CatalogoMergeAndShareTask(
		AppCompatActivity activity,
		String catalogName,
		List<File> pagesFiles) {
		this.activity = new WeakReference<>(activity);
		this.catalogName = catalogName;
		this.pages = new ArrayList<>(pagesFiles);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		AppCompatActivity c = activity.get();
		if (c != null) {
			progress = ProgressOverlay.show(c, false);

			// Acquire a wake lock so the device does not sleep while merging
			PowerManager pm = (PowerManager)c.getSystemService(Context.POWER_SERVICE);
			if (pm != null) {
				 wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getName());
				if (wakeLock != null) {
					// The timeout releases the lock even if onPostExecute never runs.
					wakeLock.acquire(30 * 60 * 1000L); // 30 minutes
				}
			}
		}
	}

	@Override
	protected File doInBackground(Void... unusedVoid) {
		AppCompatActivity c = activity.get();
		// Returns null so onPostExecute shows the error toast, or nothing at all if the activity
		// is gone.
		if (c == null || pages.isEmpty()) {
			return null;
		}

		// Load pdfbox resources
		PDFBoxResourceLoader.init(c.getApplicationContext());

		PDFMergerUtility merger = new PDFMergerUtility();
		try {
			for (File page : pages) {
				// A single missing or non-regular page file aborts the whole merge, so no partial
				// catalog is produced.
				if (page == null || !page.exists() || !page.isFile()) {
					throw new FileNotFoundException();
				}
				merger.addSource(page.getAbsolutePath());
			}
		} catch (FileNotFoundException ex) {
			// File mancanti
			return null;
		}

		// Prepara il file di destinazione
		String filename = FilenameUtils.sanitizeFilename(StringUtils.defaultIfBlank(catalogName, c.getString(R.string.UNTITLED)));
		// The external cache is used when it is available and the internal cache otherwise. Any
		// earlier file with the same name is deleted so the merge writes a fresh copy.
		File destFile = new File(ObjectUtils.firstNonNull(c.getExternalCacheDir(), c.getCacheDir()), filename);
		FileUtils.deleteQuietly(destFile);

		FileOutputStream destStream = null;
		try {
			// provide some memory but also ensure to use not more than one third of the memory available at runtime
			final long memLimitMax = 32*1048576L;
			long MEM_LIMIT_BYTES = memLimitMax; // 32 MiB
			ActivityManager.MemoryInfo activityManagerMemoryInfo = getAvailableMemory(c);
			if (activityManagerMemoryInfo != null) {
				// The limit is the smaller of 32 MiB and a third of available memory, e.g. 60 MiB
				// available gives 20 MiB, while 300 MiB available keeps 32 MiB.
				if (activityManagerMemoryInfo.availMem / 3L < memLimitMax) {
					MEM_LIMIT_BYTES = activityManagerMemoryInfo.availMem / 3L;
				}
			}
			// Mixed mode keeps merge data in memory up to the limit and uses temporary files
			// beyond it.
			MemoryUsageSetting memUsageSettings = MemoryUsageSetting.setupMixed(MEM_LIMIT_BYTES);
			destStream = new FileOutputStream(destFile);
			merger.setDestinationStream(destStream);
			merger.mergeDocuments(memUsageSettings);
		} catch (IOException ex) {
			return null;
		} finally {
			// The stream is closed on both success and failure, and close errors are ignored,
			// since the result is already decided.
			if (destStream != null) {
				try { destStream.close(); }
				catch (IOException ex) { }
			}
		}

		return destFile;
	}

	@Override
	protected void onPostExecute(File result) {
		super.onPostExecute(result);

		// The lock is released before the activity check, so it is freed even when the activity is
		// gone.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}

		AppCompatActivity c = activity.get();
		if (c != null) {
			if (progress != null) progress.dismiss();

			if (result == null) {
				// Errore generico
				Toast.makeText(c, R.string.GENERIC_ERROR, Toast.LENGTH_SHORT).show();
			}
			else {
				// Condividi il PDF unito
				FileSharingUtils.sendOrView(c, result);
			}
		}
	}

	/**
	 * Returns null when the activity service cannot be obtained, and the caller then keeps the 32
	 * MiB default.
	 */
	private static ActivityManager.MemoryInfo getAvailableMemory(Activity activity) {
		ActivityManager activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager != null) {
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			return memoryInfo;
		}

		return null;
	}
}
