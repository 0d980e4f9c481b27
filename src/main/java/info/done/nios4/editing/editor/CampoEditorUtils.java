package info.done.nios4.editing.editor;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.OpenableColumns;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;
import com.squareup.picasso.Picasso;

import info.done.nios4.R;
import info.done.nios4.utils.io.FilenameUtils;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeFileManager;
import info.done.syncone.SynconeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import pl.aprilapps.easyphotopicker.MediaFile;
import pl.aprilapps.easyphotopicker.MediaSource;

import timber.log.Timber;

public final class CampoEditorUtils {


    /**
     * Invia un file ad un'altra app.
     *
     * @param shareName è il nome temporaneo col quale esportare.
     */
    public static void shareFile(CampoEditorFragment fragment, final File file,
                                   final String shareName, final String mimeType) {
      // Returns quietly when there is no file or the fragment is detached, because getString and
      // startActivity below need an attached fragment.
      if (null == file || !fragment.isAdded() || null == fragment.getContext()) return;

      try {
        // The copy sits next to the source under shareName so the receiving app sees that name; an
        // existing file with that name is overwritten.
        File shareFile = new File(file.getParent(), shareName);
        FileUtils.copyFile(file, shareFile);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The authority must match the app's declared FileProvider and the file must lie in a path
        // it exposes, or getUriForFile throws IllegalArgumentException.
        Uri shareFileUri = FileProvider.getUriForFile(fragment.getContext(), "info.done.oneorder.provider", shareFile);

        shareIntent.putExtra(Intent.EXTRA_STREAM, shareFileUri);
        // Without this grant the receiving app cannot read the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType(mimeType);
        fragment.startActivity(Intent.createChooser(shareIntent, fragment.getString(R.string.SHARE_WITH)));

      } catch (IOException e) {
        Timber.e(e);
        CampoEditorUtils.showErrorDialog(fragment, fragment.getString(R.string.GENERIC_ERROR), fragment.getString(R.string.GENERIC_ERROR_MSG));
      }
    }

    /**
     * Salva il file indicato in un percorso sul dispositivo e propone se aprire il file.
     *
     * @param fileToSave è il percorso assoluto del file da salvare
     */
    public static void saveFileToDevice(CampoEditorFragment fragment, final File fileToSave,
                                          final String outFilename, final String mimeType) {
      if (null == fileToSave || !fragment.isAdded() || null == fragment.getActivity()) return;

      // Copies into the public Downloads folder once the permission check completes; if the first
      // copy fails it is retried once under a time-stamped name.
      class SaveFileToDeviceListener extends BaseMultiplePermissionsListener {

        @Override
        public void onPermissionsChecked(MultiplePermissionsReport report) {
          File publicFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

          try {
            saveFileToDevice(fragment, publicFolder, fileToSave, outFilename, mimeType);
          } catch (Exception e1) {
            Timber.e(e1);

          /*
          Prova a rinominare il file specificandone la data/ora attuale.
           */
            try {
              String tidStr = String.valueOf(SynconeUtils.getTidFromDate(new Date()));
              String extension = FilenameUtils.getExtension(outFilename);

              // Example: "report.pdf" becomes "report_<tid>.pdf"; a name without an extension gets
              // no trailing dot.
              String outFilenameWithTid = FilenameUtils.getBaseName(outFilename) +
                  "_" + tidStr + (StringUtils.isNotBlank(extension) ? ("." + extension) : "");

              saveFileToDevice(fragment, publicFolder, fileToSave, outFilenameWithTid, mimeType);
            } catch (Exception e) {
              Timber.e(e);

              // Both attempts failed, so the user is told.
              CampoEditorUtils.showErrorDialog(fragment, fragment.getString(R.string.GENERIC_ERROR), fragment.getString(R.string.GENERIC_ERROR_MSG));
            }
          }
        }
      }

      // The check is asynchronous: this method returns before anything is copied.
      Dexter.withActivity(fragment.getActivity())
          .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
          .withListener(new SaveFileToDeviceListener()).check();

    }

    /**
     * Salva il file indicato in un percorso sul dispositivo e propone se aprire il file.
     */
    public static void saveFileToDevice(CampoEditorFragment fragment,
                                           final File publicFolder,
                                           final File fileToSave,
                                           final String outFilename,
                                           final String mimeType) throws IOException {

      final File outFile = new File(publicFolder, outFilename);
      // Creates the Downloads folder when it does not exist yet, since copyFile needs the parent.
      FileUtils.forceMkdirParent(outFile);
      FileUtils.copyFile(fileToSave, outFile);

      AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireActivity());
      // Shows only the folder and file name, e.g. "Download/report.pdf", not the full path.
      builder.setMessage(fragment.getString(R.string.EDITOR_FILE_SAVED_IN, publicFolder.getName() + "/" + outFile.getName()));
      builder.setPositiveButton(R.string.OK, null);
      builder.setNeutralButton(R.string.EDITOR_FILE_SAVED_VIEW, (dialogInterface, i) -> {

        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(FileProvider.getUriForFile(fragment.requireActivity(),
            "info.done.oneorder.provider",
            outFile),
            mimeType);
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        fragment.startActivity(Intent.createChooser(viewIntent, fragment.getString(R.string.OPEN_WITH)));

      });
      builder.show();
    }

    /**
     * Da utilzzare come callback dopo la scelta di un'immagine dal sistema.
     *
     * @param context se null l'immagine non viene ridimensionata
     * @param fm serve a scrivere il file nella cartella di lavoro
     * @param campoImmagine è il campo immagine dove scrivere il nome del file
     * @param mediaFiles viene utilizzato solo il primo file
     */
    public static void handlePickedImage(final Context context, final SynconeFileManager fm, SynconeCampo campoImmagine, final MediaFile[] mediaFiles, final MediaSource source, final PickedImageCallback callback) {
      // Only the first picked file is used; an empty array does nothing and neither callback is
      // ever called.
      if (mediaFiles.length > 0)
        CampoEditorUtils.handlePickedImage(context, fm, campoImmagine, mediaFiles[0].getFile(), source, callback);
    }

    /**
     * Da utilzzare come callback dopo la scelta di un'immagine dal sistema.
     *
     * @param context se null l'immagine non viene ridimensionata
     * @param fm serve a scrivere il file nella cartella di lavoro
     * @param campoImmagine è il campo immagine dove scrivere il nome del file
     */
    public static void handlePickedImage(final Context context, final SynconeFileManager fm, SynconeCampo campoImmagine, final File f, final MediaSource source, final PickedImageCallback callback) {
      // Created on the calling thread so both callbacks run there; that thread needs a Looper,
      // usually the main thread.
      final Handler handler = new Handler();

      new Thread(() -> {
        // Fetch maxWidth and maxHeight from field configuration
        final int maxW = Math.max(0, campoImmagine.getJsonParametriOrEmpty().optInt("MAXW", 0));
        final int maxH = Math.max(0, campoImmagine.getJsonParametriOrEmpty().optInt("MAXH", 0));
        ByteArrayInputStream inputStream = null;

        if (context != null && (maxW > 0 || maxH > 0)) {
          try {
            // onlyScaleDown leaves smaller images at their size, and centerInside fits the whole
            // image. Example: 4000x3000 with MAXW 1000 and MAXH 1000 gives 1000x750.
            Bitmap bitmap = Picasso.get().load(f).resize(maxW, maxH).onlyScaleDown().centerInside().get();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG keeps transparency for images with alpha or a png/gif extension; everything else
            // becomes JPEG at quality 92.
            if (bitmap.hasAlpha() || StringUtils.equalsAnyIgnoreCase(FilenameUtils.getExtension(f.getName()), "png", "gif")) {
              bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            } else {
              bitmap.compress(Bitmap.CompressFormat.JPEG, 92, baos);
            }
            inputStream = new ByteArrayInputStream(baos.toByteArray());
            // Safe to free here because the pixels are already copied into baos.
            bitmap.recycle();
          } catch (Exception ignore) {
          }
        }

        // If resizing was skipped or threw, inputStream is still null and the original file is
        // written unchanged.
        try {
          final String writtenFileName;
          if (inputStream != null) {
            writtenFileName = fm.writeFileForCampo(campoImmagine, inputStream);
          } else {
            writtenFileName = fm.writeFileForCampo(campoImmagine, f);
          }

          String fileName = fm.guessFileNameForCampo(f, source, campoImmagine, writtenFileName);
          // Exactly one of the two callbacks is posted, always on the handler's thread.
          handler.post(() -> callback.onPickedImageHandled(writtenFileName, fileName));
        } catch (Exception e) {
          handler.post(() -> callback.onPickedImageError(e));
        }

      }).start();
    }

    /**
     * Il nome del documento scelto (OpenableColumns.DISPLAY_NAME), o uno basato sull'ora se non ne ha.
     */
    public static String pickedFileName(Context context, Uri uri) {
      try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
        if (cursor != null && cursor.moveToFirst() && StringUtils.isNotBlank(cursor.getString(0))) return cursor.getString(0);
      }
      return "picked_" + System.currentTimeMillis();
    }

    /**
     * Mostra dialog di errore/warning
     */
    public static void showErrorDialog(CampoEditorFragment fragment, String err, String msg) {
      // Skipped when the fragment is detached, since the builder needs a context.
      if (fragment.isAdded() && fragment.getContext() != null) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
        builder.setTitle(err);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.OK, null);
        builder.show();
      }
    }

    public interface PickedImageCallback {

      void onPickedImageHandled(String fileName, String guessedName);

      void onPickedImageError(Exception e);

    }
}
