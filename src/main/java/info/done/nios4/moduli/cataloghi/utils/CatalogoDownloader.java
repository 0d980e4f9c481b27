/*
 * Downloads the PDF and the image of each catalog page in a queue, one file at a time, through the
 * file manager, and reports progress to a weakly held listener. start begins a chain in which
 * downloadNextPage takes the head of the queue, downloadPage fetches its PDF and then its image,
 * and the callback removes the page and recurses. The queue, the stopped flag and the started date
 * are shared between the public methods and the download callbacks, and access to them is guarded
 * by synchronizing on the instance. Pages that are still queued when the chain ends stay queued,
 * so a later start resumes with them.
 */
package info.done.nios4.moduli.cataloghi.utils;

import android.content.ContentValues;
import android.content.Context;

import info.done.syncone.SynconeFileManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class CatalogoDownloader {
    /**
     * Receives the end of one download step; true asks the chain to stop after the current page.
     */
    private interface Callback {
        void onCompleted(boolean stop);
    }
    public interface Listener {
        void onPDFDownloaderProgress(int progress, int total, float progressPercent);
        void onPDFDownloaderComplete();
    }

    private SynconeFileManager fileManager = null;
    /**
     * Held weakly, so the downloader does not keep the listener alive; setListener(null) clears
     * it.
     */
    private WeakReference<Listener> listener = null;

    /**
     * Non-null only while a chain runs; it is cleared when the chain ends, so that start can run
     * again.
     */
    private Date started = null;
    private boolean stopped = false;

    /**
     * The file manager gets the callback only through a WeakReference, so this field is the strong
     * reference that keeps the pending callback reachable until it fires.
     */
    private SynconeFileManager.FileCallback fileCallbackReference = null;

    private final List<ContentValues> pagesQueue = new ArrayList<>();
    /**
     * Fixed at construction and used as the total for progress, even after pages are removed.
     */
    private final int pagesQueueOriginalSize;

    public CatalogoDownloader(SynconeFileManager fileManager, List<ContentValues> pagesQueue, Listener listener) {
        this.fileManager = fileManager;
        this.pagesQueue.addAll(pagesQueue);
        this.pagesQueueOriginalSize = this.pagesQueue.size();

        this.setListener(listener);
    }

    public CatalogoDownloader setListener(Listener listener) {
        this.listener = (listener != null ? new WeakReference<>(listener) : null);
        return this;
    }

    public CatalogoDownloader prioritize(ContentValues pagina) {
        synchronized (this) {
            int idx = pagesQueue.indexOf(pagina);
            // Only an index above 0 moves the page: a page already at the head (0) or not in the
            // queue (-1) is left where it is. Matching uses ContentValues.equals.
            if (idx > 0) {
                pagesQueue.remove(idx);
                pagesQueue.add(0, pagina);
            }
        }
        return this;
    }

    /**
     * Starts the download chain, or resumes it after a stop; while the chain runs, later calls
     * return at once. The context is held weakly, and the chain ends if the context is collected.
     */
    public CatalogoDownloader start(Context context) {
        synchronized (this) {
            // Resetting the flag before the started check means a start during a running chain
            // cancels a stop that the chain has not yet seen.
            stopped = false;
            if (started != null) return this;
            started = new Date();
        }

        Timber.i("Will download %d pages if needed...", pagesQueue.size());
        downloadNextPage(new WeakReference<>(context));
        return this;
    }

    public CatalogoDownloader stop() {
        synchronized (this) {
            if (!stopped) {
                stopped = true;
                Timber.i("Download stopped");
            }
        }
        return this;
    }

    public int getProgress() {
        synchronized (this) {
            // Counts the page in progress as done, e.g. 10 pages with 7 still queued gives 10 - 7
            // + 1 = 4, and a percentage of 40.
            return (pagesQueueOriginalSize - pagesQueue.size() + 1);
        }
    }

    public float getProgressPercent() {
        synchronized (this) {
            return (getProgress() / (float) getTotal() * 100);
        }
    }

    public int getTotal() { return pagesQueueOriginalSize; }

    public boolean completed(ContentValues pagina) {
        synchronized (this) {
            return !pagesQueue.contains(pagina);
        }
    }

    public boolean completed() {
        synchronized (this) {
            return pagesQueue.isEmpty();
        }
    }

    private void downloadNextPage(WeakReference<Context> context) {
        Listener currentListener = (listener != null ? listener.get() : null);

        synchronized (this) {
            // End of the chain, reached on an empty queue or a stop: the listener gets a final
            // total/total progress at 100 percent and then the completion call.
            if (pagesQueue.isEmpty() || stopped || context == null) {
                if (currentListener != null) currentListener.onPDFDownloaderProgress(getTotal(), getTotal(), 100F);
                if (currentListener != null) currentListener.onPDFDownloaderComplete();
                started = null;
                Timber.i("Download completed");
                return;
            }

            if (currentListener != null) currentListener.onPDFDownloaderProgress(getProgress(), getTotal(), getProgressPercent());
            ContentValues nextPage = pagesQueue.get(0);

            downloadPage(context, nextPage, stopDownload -> {
                // The page leaves the queue even when its download failed or asked to stop, so it
                // is not tried again.
                pagesQueue.remove(nextPage);
                if (stopDownload) {
                    stopped = true;
                }
                downloadNextPage(context);
            });
        }
    }

    private void downloadPage(WeakReference<Context> context, ContentValues pagina, Callback callback) {
        String filepageGGUID = SynconeFileManager.getFileGGUIDFromCampoValue(pagina.getAsString("filepage"));
        String imagepageGGUID = SynconeFileManager.getFileGGUIDFromCampoValue(pagina.getAsString("imagepage"));

        // Scarica prima il PDF della pagina, poi la sua immagine
        downloadFile(context, filepageGGUID, false, stopDownload -> {
            // A stop, whether from the PDF step or from stop(), skips the image and ends the chain
            // after this page.
            if (stopDownload || stopped) {
                callback.onCompleted(true);
                return;
            }

            downloadFile(context, imagepageGGUID, true, callback);
        });
    }

    private void downloadFile(WeakReference<Context> context, String fileGGUID, boolean isImage, Callback callback) {
        Context contextStrongRef = context.get();
        // A collected context cannot start a download, so it asks the chain to stop.
        if (contextStrongRef == null) {
            callback.onCompleted(true);
            return;
        }

        if (fileGGUID == null) {
            // A page with no file in this field is skipped without stopping.
            callback.onCompleted(false);
            return;
        }

        SynconeFileManager.FileCallback fileCallback = new SynconeFileManager.SimpleFileCallback() {
            @Override
            public void onFileManagerFile(File file) {
                fileCallbackReference = null;
                callback.onCompleted(false);
            }

            @Override
            public void onFileManagerError(Exception e) {
                fileCallbackReference = null;
                // Client errors only skip the file; any other non-null exception stops the whole
                // chain, while a null exception lets it go on.
                boolean interruptDownloads = (e != null && !SynconeFileManager.DownloadException.isClientError(e));
                callback.onCompleted(interruptDownloads);
            }
        };

        fileCallbackReference = fileCallback;
        fileManager.getFileForGGUID(contextStrongRef, fileGGUID, isImage, new WeakReference<>(fileCallbackReference));
    }
}
