/*
 * Downloads the two files of each catalogue page, the "filepage" file and then the "imagepage"
 * file, one page at a time through the file manager, and reports progress to a weakly held
 * listener. start launches a chain in which downloadNextPage takes the head of the queue and
 * downloadPage fetches its two files. Each completion calls downloadNextPage again until the queue
 * is empty or the run is stopped. prioritize can move a queued page to the head while the chain
 * runs. stop, a non-client download error or a collected context ends the chain at the next file
 * or page boundary.
 */
package info.done.nios4.moduli.cataloghi;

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

    private interface Callback {
        void onCompleted(boolean stopped);
    }

    public interface Listener {
        void onPDFDownloaderProgress(int completed, int total);
        void onPDFDownloaderComplete();
    }

    /**
     * Set once by start; a non-null value turns later start calls into no-ops, so the chain is
     * launched at most once.
     */
    private Date started = null;
    /**
     * Checked before each page and between a page's two files; nothing resets it to false.
     */
    private boolean stopped = false;
    // Strong reference to the callback, the file manager only keeps a weak one
    private SynconeFileManager.FileCallback fileCallbackReference = null;
    private SynconeFileManager fileManager;
    private final List<ContentValues> pagesQueue = new ArrayList<>();
    /**
     * Progress total, fixed at construction; prioritize only reorders the queue, so the total
     * stays valid.
     */
    private final int pagesQueueOriginalSize;
    private WeakReference<Listener> listener;

    public CatalogoDownloader(SynconeFileManager fileManager, List<ContentValues> pages, Listener listener) {
        this.fileManager = fileManager;
        pagesQueue.addAll(pages);
        this.pagesQueueOriginalSize = pagesQueue.size();
        this.listener = new WeakReference<>(listener);
    }

    /**
     * Pages are matched with ContentValues.equals. An index of 0 (already next) or -1 (not queued,
     * or already taken) leaves the queue unchanged.
     */
    public void prioritize(ContentValues page) {

        synchronized (this) {
            final int index = this.pagesQueue.indexOf(page);
            if (index > 0 ) {
                this.pagesQueue.remove(index);
                this.pagesQueue.add(0, page);
            }
        }
    }

    public void start(Context context) {

        synchronized (this) {
            if (this.started != null) {
                return;
            }
            this.started = new Date();
        }

        Timber.i("Will download %d pages if needed...", this.pagesQueue.size());
        downloadNextPage(new WeakReference<>(context));
    }

    public void stop() {

        synchronized (this) {
            if (!this.stopped) {
                this.stopped = true;
                Timber.i("Download stopped");
            }
        }
    }

    private void downloadNextPage(final WeakReference<Context> contextWeakReference) {

        final Listener listener = this.listener.get();

        synchronized (this) {
            // A stop, like an empty queue, still ends with onPDFDownloaderComplete, so the
            // listener cannot tell a finished run from an interrupted one.
            if (pagesQueue.isEmpty() || this.stopped || contextWeakReference == null) {
                if (listener != null) {
                    listener.onPDFDownloaderComplete();
                }
                Timber.i("Download completed");
                return;
            }

            if(listener != null) {
                // Reports the page about to start: with 10 pages and 3 still queued, it sends 8 of
                // 10.
                listener.onPDFDownloaderProgress(1 + pagesQueueOriginalSize - pagesQueue.size(), pagesQueueOriginalSize);
            }

            // The head is taken under the lock so that a concurrent prioritize is seen by the next
            // pick. The callback re-enters downloadNextPage, which reacquires the lock.
            downloadPage(contextWeakReference, pagesQueue.remove(0), stopped -> {
                if (stopped) {
                    this.stopped = true;
                }
                downloadNextPage(contextWeakReference);
            });
        }
    }

    private void downloadPage(final WeakReference<Context> contextWeakReference, final ContentValues page, final Callback callback) {

        // A missing GGUID becomes a null that downloadFile treats as done without stopping, so
        // that page's file is skipped.
        final String filepageGGUID = SynconeFileManager.getFileGGUIDFromCampoValue(page.getAsString("filepage"));
        final String imagepageGGUID = SynconeFileManager.getFileGGUIDFromCampoValue(page.getAsString("imagepage"));

        downloadFile(contextWeakReference, filepageGGUID, false, stopped -> {
            // The image is not fetched if the document download asked to stop or stop() was called
            // meanwhile.
            if (stopped || this.stopped) {
                callback.onCompleted(true);
            } else {
                downloadFile(contextWeakReference, imagepageGGUID, true, callback);
            }
        });
    }

    private void downloadFile(final WeakReference<Context> contextWeakReference, final String fileGUID, final boolean isImage, final Callback callback) {

        Context context = contextWeakReference.get();
        if (context == null) {
            callback.onCompleted(true);
            return;
        }

        if (fileGUID == null) {
            callback.onCompleted(false);
            return;
        }

        // The manager receives only a weak reference, so the field keeps the callback alive until
        // it fires. The chain is sequential, so one field is enough, and both outcomes clear it.
        this.fileManager.getFileForGGUID(context, fileGUID, isImage, new WeakReference<>(this.fileCallbackReference = new SynconeFileManager.SimpleFileCallback() {
            @Override
            public void onFileManagerFile(File file) {
                fileCallbackReference = null;
                callback.onCompleted(false);
            }

            @Override
            public void onFileManagerError(Exception e) {
                fileCallbackReference = null;
                // A client error or a null exception lets the chain continue with the next file;
                // any other error stops the whole run.
                boolean stopped = (e != null && !SynconeFileManager.DownloadException.isClientError(e));
                callback.onCompleted(stopped);
            }
        }));
    }
}
