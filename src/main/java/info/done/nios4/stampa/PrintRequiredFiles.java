/*
 * Collects the database files an HTML page refers to, keyed by GGUID, and fetches them on request.
 * add() registers a file and returns its local file URI at once, even before the file exists.
 * download() then fetches files in order through the file manager's callback, one at a time, and
 * reports completion on the main thread. The map is also what PrintManager reads to embed images.
 */
package info.done.nios4.stampa;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import info.done.syncone.Syncone;
import info.done.syncone.SynconeFileManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * The database files (images) an HTML page shows: add() gives the local address an img tag
 * uses, download() fetches the files that are not on the device yet.
 */
public class PrintRequiredFiles {

    /**
     * Called once when the whole download run is over.
     */
    public abstract static class SimpleDownloadCallback {
        public abstract void onComplete();
    }

    private final SynconeFileManager fileManager;
    /**
     * Keyed by GGUID in insertion order, so adding a GGUID twice keeps one entry.
     */
    private final Map<String, File> files = new LinkedHashMap<>();
    // Held here because the file manager keeps its callback only weakly
    private SynconeFileManager.FileCallback pending;

    public PrintRequiredFiles(Syncone syncone) {
        this(syncone.getDatabase().fileManager(syncone.getContext()));
    }

    PrintRequiredFiles(SynconeFileManager fileManager) {
        this.fileManager = fileManager;
    }

    /**
     * The size and fit come from the img tag, which keeps them; the file is shown as it is.
     */
    public String add(String fileGguid, int width, int height, boolean fit) {
        File file = fileManager.getFileForGGUID(fileGguid);
        files.put(fileGguid, file);
        // The returned address matches the one embedImages looks for.
        return Uri.fromFile(file).toString();
    }

    public void addAll(PrintRequiredFiles other) {
        files.putAll(other.files);
    }

    public boolean isEmpty() {
        return files.isEmpty();
    }

    public List<File> getFiles() {
        // A copy, so callers can't change the map.
        return new ArrayList<>(files.values());
    }

    /**
     * Fetches the files one after another, all of them or, with onlyMissing, those not on the
     * device; onComplete runs on the UI thread once all are done, failed ones included.
     */
    public void download(Context context, boolean onlyMissing, SimpleDownloadCallback callback) {
        // With onlyMissing false every file is fetched again, even those on the device.
        List<String> toDownload = new ArrayList<>();
        for (Map.Entry<String, File> e : files.entrySet()) {
            if (!onlyMissing || !e.getValue().exists()) toDownload.add(e.getKey());
        }
        // This list is owned by the chain of downloads and emptied as it goes.
        downloadNext(context, toDownload, callback);
    }

    private void downloadNext(Context context, List<String> gguids, SimpleDownloadCallback callback) {
        // Also reached with nothing to fetch, so onComplete is always posted, never run inline.
        if (gguids.isEmpty()) {
            pending = null;
            new Handler(Looper.getMainLooper()).post(callback::onComplete);
            return;
        }
        String gguid = gguids.remove(0);
        pending = new SynconeFileManager.SimpleFileCallback() {
            @Override
            public void onFileManagerFile(File file) {
                // Stores the file the manager returned, replacing the address from add().
                files.put(gguid, file);
                downloadNext(context, gguids, callback);
            }

            @Override
            public void onFileManagerError(Exception e) {
                // A failed file is logged and skipped, and the run goes on.
                Timber.e(e);
                downloadNext(context, gguids, callback);
            }
        };
        // Only a weak reference is passed; pending keeps the callback alive until it runs.
        fileManager.getFileForGGUID(context, gguid, new WeakReference<>(pending));
    }
}
