/*
 * Drives printing from an activity: the PDF is written on a background thread into the cache, and
 * the finished file then goes to a callback on the main thread. launchPrint uses that file either
 * for a mail intent with the PDF attached or for a system print job fed by PdfFileAdapter. The
 * three launchPrintToFile overloads only fill in the file name and the cancel callback before
 * reaching the full one.
 */
package info.done.nios4.stampa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import info.done.nios4.R;
import info.done.nios4.utils.ui.ProgressOverlayUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Prints a PrintManager's document: to a PDF file, or through the system print service.
 */
public final class PrintManagerUI {

    /**
     * Writes the document as PDF, then sends it by mail to the given addresses, or, when there
     * are none, opens the system print dialog on it.
     */
    public static void launchPrint(Activity activity, PrintManager printManager, ProgressOverlayUtil progressOverlay, FragmentManager fragmentManager, List<String> emailsTo) {
        // No cancel callback: on failure only the error toast appears.
        launchPrintToFile(activity, printManager, progressOverlay, file -> {
            // A blank title makes the job and mail subject use the file name instead.
            String jobName = StringUtils.defaultIfBlank(printManager.getDocumentTitle(), file.getName());
            if (emailsTo != null && !emailsTo.isEmpty()) {
                // The file is shared through the FileProvider with a read grant, since the cache
                // directory is private to the app.
                Intent mail = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                        .putExtra(Intent.EXTRA_EMAIL, emailsTo.toArray(new String[0])).putExtra(Intent.EXTRA_SUBJECT, jobName)
                        .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "info.done.oneorder.provider", file))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(mail, null));
                return;
            }
            android.print.PrintManager service = (android.print.PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            // The adapter hands over the ready PDF as is, so the page size chosen in the dialog
            // doesn't change the layout.
            service.print(jobName, new PdfFileAdapter(file, jobName), new PrintAttributes.Builder().build());
        }, null);
    }

    public static void launchPrintToFile(Activity activity, PrintManager printManager, String filename, ProgressOverlayUtil progressOverlay, Consumer<File> onFile) {
        // Same as the full overload with no cancel callback.
        launchPrintToFile(activity, printManager, filename, progressOverlay, onFile, null);
    }

    public static void launchPrintToFile(Activity activity, PrintManager printManager, ProgressOverlayUtil progressOverlay, Consumer<File> onFile, Runnable onCancel) {
        // Names the file after the document title.
        launchPrintToFile(activity, printManager, printManager.getDocumentTitle(), progressOverlay, onFile, onCancel);
    }

    /**
     * Writes the PDF off the UI thread, then gives the file on the UI thread; when it fails, an
     * error is shown and onCancel, if any, runs instead.
     */
    public static void launchPrintToFile(Activity activity, PrintManager printManager, String filename, ProgressOverlayUtil progressOverlay, Consumer<File> onFile, Runnable onCancel) {
        // getName keeps only the last path part, so "a/b/Invoice" gives "Invoice"; a blank name
        // becomes "document".
        String name = StringUtils.defaultIfBlank(new File(StringUtils.defaultString(filename)).getName(), "document");
        // Adds ".pdf" unless the name already ends so in any case; a file with the same name in
        // cache/print is overwritten.
        File file = new File(new File(activity.getCacheDir(), "print"), StringUtils.endsWithIgnoreCase(name, ".pdf") ? name : name + ".pdf");
        if (progressOverlay != null) progressOverlay.show();
        new Thread(() -> {
            Exception error = null;
            try {
                // Creates the print folder in the cache on first use.
                file.getParentFile().mkdirs();
                printManager.writePdf(file);
            } catch (Exception e) {
                Timber.e(e);
                error = e;
            }
            // Copied to a final variable because the posted lambda can't capture the reassigned
            // one.
            final Exception failure = error;
            // Posts to the main looper because the overlay, the toast and the callbacks touch the
            // UI.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (progressOverlay != null) progressOverlay.hide();
                if (failure == null) {
                    onFile.accept(file);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.PRINT_ERROR_s, failure.getMessage()), Toast.LENGTH_LONG).show();
                    if (onCancel != null) onCancel.run();
                }
            });
        }).start();
    }

    // Hands a PDF file to the print service as it is
    private static class PdfFileAdapter extends PrintDocumentAdapter {
        /**
         * The finished PDF, read again on every onWrite.
         */
        private final File file;
        private final String name;

        PdfFileAdapter(File file, String name) {
            this.file = file;
            this.name = name;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
            // Reports the layout as changed each time and sets no page count, since the PDF is
            // fixed.
            callback.onLayoutFinished(new PrintDocumentInfo.Builder(name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
            // Writes the whole file whatever range was asked for, and reports all pages written.
            try (FileInputStream in = new FileInputStream(file); FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                IOUtils.copy(in, out);
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (Exception e) {
                // Any read or write error ends the job through onWriteFailed with the exception's
                // message.
                callback.onWriteFailed(e.getMessage());
            }
        }
    }
}
