/*
 * Stand-in for the maker's SQLite data and sync library (info.done.syncone), written from its
 * callers: the files of a database's records, kept in its folder by file gguid; a cloud
 * database's files are downloaded from the sync server on first use, and new ones wait in
 * so_fm_queue until the next sync uploads them.
 */
package info.done.syncone;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import info.done.nios4.master.Database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

public class SynconeFileManager {

	public interface FileCallback {
		void onFileManagerFile(File file);
		void onFileManagerDownloadProgress(int bytesReceived, int bytesTotal);
		void onFileManagerError(Exception e);
	}

	public static class SimpleFileCallback implements FileCallback {
		@Override public void onFileManagerFile(File file) { }
		@Override public void onFileManagerDownloadProgress(int bytesReceived, int bytesTotal) { }
		@Override public void onFileManagerError(Exception e) { }
	}

	/** A failed download; code is the HTTP status, or 0 when the server was not reached. */
	public static class DownloadException extends Exception {
		public final int code;

		public DownloadException(int code, String message) {
			super(message);
			this.code = code;
		}

		/** The server refused this file (4xx): skip it, the others may still come. */
		public static boolean isClientError(Exception e) {
			return e instanceof DownloadException && ((DownloadException) e).code >= 400 && ((DownloadException) e).code < 500;
		}
	}

	private static final ExecutorService DOWNLOADS = Executors.newFixedThreadPool(2, Syncone::daemon);
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private final Context context;
	private final Database database;

	public SynconeFileManager(Context context, Database database) {
		this.context = context;
		this.database = database;
	}

	public static SynconeFileManager get(Context context, Database database) {
		return new SynconeFileManager(context.getApplicationContext(), database);
	}

	public Database getDatabase() {
		return database;
	}

	public File getDatabaseFolder() {
		return new File(new File(context.getFilesDir(), "syncone"), database.name);
	}

	/** The gguidfile of a file field's value {"gguidfile", "nomefile"}; null when blank or not JSON. */
	public static String getFileGGUIDFromCampoValue(String value) {
		String g = SynconeJSONUtils.parseJSONObject(value).optString("gguidfile", "").trim();
		return g.isEmpty() ? null : g;
	}

	public static String getFileGGUIDForCampo(SynconeCampo campo) {
		return getFileGGUIDFromCampoValue(campo.getObj().toString());
	}

	/** The local path, whether or not the file is there yet. */
	public File getFileForGGUID(String gguid) {
		return getFileForGGUID(gguid, false);
	}

	public File getFileForGGUID(String gguid, boolean thumb) {
		if (gguid == null || gguid.trim().isEmpty()) return null;
		return new File(getDatabaseFolder(), gguid + (thumb ? "_thumb" : ""));
	}

	public File getFileForCampo(SynconeCampo campo) {
		return getFileForGGUID(getFileGGUIDForCampo(campo));
	}

	public void getFileForCampo(Context context, SynconeCampo campo, boolean thumb, WeakReference<FileCallback> callback) {
		getFileForGGUID(context, getFileGGUIDForCampo(campo), thumb, callback);
	}

	public void getFileForGGUID(Context context, String gguid, WeakReference<FileCallback> callback) {
		getFileForGGUID(context, gguid, false, callback);
	}

	/**
	 * Delivers the local file, downloading it first from the server for a cloud database. The
	 * callback is called on the main thread, unless it was collected meanwhile.
	 */
	public void getFileForGGUID(Context context, String gguid, boolean thumb, WeakReference<FileCallback> callback) {
		final File file = getFileForGGUID(gguid, thumb);
		DOWNLOADS.execute(() -> {
			try {
				if (file == null) throw new DownloadException(404, "No file");
				if (!file.exists()) {
					if (database.local) throw new DownloadException(404, "No file " + gguid);
					download(gguid, thumb, file, callback);
				}
				post(callback, cb -> cb.onFileManagerFile(file));
			} catch (Exception e) {
				post(callback, cb -> cb.onFileManagerError(e));
			}
		});
	}

	private void download(String gguid, boolean thumb, File file, WeakReference<FileCallback> callback) throws IOException, DownloadException {
		String url = SynconeSync.prepareURL(context, database, "file_download").appendQueryParameter("gguid", gguid)
				.appendQueryParameter("thumb", thumb ? "1" : "0").build().toString();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (conn.getResponseCode() != 200) throw new DownloadException(conn.getResponseCode(), "Download failed: " + gguid);
			int total = conn.getContentLength();
			file.getParentFile().mkdirs();
			File tmp = new File(file.getPath() + ".part");
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
				byte[] buf = new byte[16384];
				int received = 0;
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
					final int r = received += n;
					post(callback, cb -> cb.onFileManagerDownloadProgress(r, total));
				}
			}
			if (!tmp.renameTo(file)) throw new IOException("Cannot write " + file);
		} finally {
			conn.disconnect();
		}
	}

	private interface Call {
		void on(FileCallback cb);
	}

	private static void post(WeakReference<FileCallback> ref, Call call) {
		MAIN.post(() -> {
			FileCallback cb = ref == null ? null : ref.get();
			if (cb != null) call.on(cb);
		});
	}

	/** Stores a new file of the campo under a new gguid, queued for upload; returns the gguid. */
	public String writeFileForCampo(SynconeCampo campo, InputStream in) throws IOException {
		String gguid = SynconeUtils.randomGguid();
		File file = getFileForGGUID(gguid);
		FileUtils.copyToFile(in, file);
		if (!database.local) {
			Syncone syncone = new Syncone(context, database);
			ContentValues q = new ContentValues();
			q.put("gguidfile", gguid);
			syncone.getSQLiteDatabase().insert("so_fm_queue", null, q);
		}
		return gguid;
	}

	public String writeFileForCampo(SynconeCampo campo, File source) throws IOException {
		try (InputStream in = new FileInputStream(source)) {
			return writeFileForCampo(campo, in);
		}
	}

	/** The name shown to the user: the source's, else the written name with the type's extension. */
	public String guessFileNameForCampo(File source, Object mediaSource, SynconeCampo campo, String writtenFileName) {
		if (source != null && !source.getName().isEmpty()) return source.getName();
		String mime = guessFileMimeType(getFileForGGUID(writtenFileName), "");
		return writtenFileName + (mime.startsWith("image/") ? "." + mime.substring(6).replace("jpeg", "jpg") : "");
	}

	/** From the first bytes (JPEG, PNG, GIF, PDF), else from the name; else defaultMime. */
	public static String guessFileMimeType(File file, String defaultMime) {
		byte[] h = new byte[4];
		try (InputStream in = new FileInputStream(file)) {
			if (in.read(h) == 4) {
				if ((h[0] & 0xff) == 0xff && (h[1] & 0xff) == 0xd8) return "image/jpeg";
				if ((h[0] & 0xff) == 0x89 && h[1] == 'P' && h[2] == 'N' && h[3] == 'G') return "image/png";
				if (h[0] == 'G' && h[1] == 'I' && h[2] == 'F') return "image/gif";
				if (h[0] == '%' && h[1] == 'P' && h[2] == 'D' && h[3] == 'F') return "application/pdf";
			}
		} catch (IOException ignored) {
		}
		String byName = URLConnection.guessContentTypeFromName(file.getName());
		return byName != null ? byName : defaultMime;
	}

	/** The files waiting for upload (so_fm_queue rows with gguidfile). */
	public static List<ContentValues> getUploadQueue(Syncone syncone) {
		return syncone.modelForTable("so_fm_queue", null, null, null, null);
	}
}
