/*
 * Lets the user share, save or view the file held in a field, and replace it with one picked
 * through the system content picker. The field value is copied into valore, and every change works
 * on that copy. Actions resolve the file GGUID from valore through the current database's file
 * manager and run only once the file is local. A picked file is copied into the cache directory
 * and passed to CampoEditorUtils.handlePickedImage, whose callback rebuilds valore as a JSON
 * object with gguidfile and nomefile. Nothing reaches the field until confirmation reads valore
 * through getCampoEditorValue.
 */
package info.done.nios4.editing.editor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.done.nios4.R;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.utils.ui.ImageViewerActivity;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeFileManager;
import info.done.syncone.SynconeJSONUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.MediaSource;
import timber.log.Timber;

/**
 * Editor di un file o di un'immagine (tipi 2 e 30): condividi, salva sul dispositivo, guarda
 * l'immagine, scegline una nuova dalla galleria.
 */
public class CampoEditorFileFragment extends CampoEditorFragment {

  /**
   * Matches the request in onActivityResult, so other results are passed to super.
   */
  private static final int REQUEST_PICK = 7302;

  /**
   * Working copy of the field value: replaced after a successful pick and written to the field
   * only on confirm.
   */
  private Object valore;
  private TextView nome;
  /**
   * The file manager gets only a weak reference, so this field keeps the callback reachable until
   * the fetch ends; each new action replaces it.
   */
  private SynconeFileManager.FileCallback fileCallback;

  @Override
  protected View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_campo_editor_file, container, false);
    valore = campo.getObj();
    nome = v.findViewById(R.id.file_name);
    v.findViewById(R.id.file_share).setOnClickListener(b -> withFile(f -> CampoEditorUtils.shareFile(this, f, nomeFile(), mime(f))));
    v.findViewById(R.id.file_save).setOnClickListener(b -> withFile(f -> CampoEditorUtils.saveFileToDevice(this, f, nomeFile(), mime(f))));
    v.findViewById(R.id.file_view).setOnClickListener(b -> withFile(f -> ImageViewerActivity.startActivity(requireContext(), f)));
    // The view button is shown only for image field types.
    v.findViewById(R.id.file_view).setVisibility(SynconeCampo.isImage(campo.getTipoCampo()) ? View.VISIBLE : View.GONE);
    v.findViewById(R.id.file_pick).setOnClickListener(b -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
        .setType(SynconeCampo.isImage(campo.getTipoCampo()) ? "image/*" : "*/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_PICK));
    refresh();
    return v;
  }

  private void refresh() {
    nome.setText(nomeFile());
  }

  /** Acts on the file once it is on the device: a cloud database's file is fetched from the server first. */
  private void withFile(Consumer<File> action) {
    // With no value or a blank GGUID, the action does nothing and shows no error.
    String gguid = valore == null ? null : SynconeFileManager.getFileGGUIDFromCampoValue(valore.toString());
    if (StringUtils.isBlank(gguid)) return;
    DatabaseManager.getCurrentFileManagerNN(requireContext()).getFileForGGUID(requireContext(), gguid, new WeakReference<>(fileCallback = new SynconeFileManager.SimpleFileCallback() {
      @Override
      public void onFileManagerFile(File file) {
        // The fetch can finish after the fragment is detached, in which case the action or error
        // dialog is skipped.
        if (isAdded()) action.accept(file);
      }

      @Override
      public void onFileManagerError(Exception e) {
        Timber.w(e);
        if (isAdded()) CampoEditorUtils.showErrorDialog(CampoEditorFileFragment.this, getString(R.string.GENERIC_ERROR), getString(R.string.GENERIC_ERROR_MSG));
      }
    }));
  }

  private String nomeFile() {
    // Uses the nomefile key of the JSON value and falls back to the whole value string when that
    // key is absent. An empty value gives an empty name.
    return valore == null ? "" : SynconeJSONUtils.parseJSONObject(valore.toString()).optString("nomefile", valore.toString());
  }

  private String mime(File f) {
    return SynconeFileManager.guessFileMimeType(f, "*/*");
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled picks, other request codes and results without a URI go to the default handling.
    if (requestCode != REQUEST_PICK || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
      super.onActivityResult(requestCode, resultCode, data);
      return;
    }
    // The copy goes into the cache directory under the name from pickedFileName. Commons IO
    // overwrites an earlier file of the same name.
    File f = new File(requireContext().getCacheDir(), CampoEditorUtils.pickedFileName(requireContext(), data.getData()));
    try (InputStream in = requireContext().getContentResolver().openInputStream(data.getData())) {
      FileUtils.copyInputStreamToFile(in, f);
    } catch (Exception e) {
      // If the copy fails, the error is shown and valore keeps its previous value.
      CampoEditorUtils.showErrorDialog(this, getString(R.string.GENERIC_ERROR), e.getMessage());
      return;
    }
    CampoEditorUtils.handlePickedImage(requireContext(), DatabaseManager.getCurrentFileManagerNN(requireContext()), campo, f, MediaSource.GALLERY, new CampoEditorUtils.PickedImageCallback() {
      @Override
      public void onPickedImageHandled(String fileName, String guessedName) {
        try {
          // If building the JSON fails, valore keeps its previous value.
          valore = new JSONObject().put("gguidfile", fileName).put("nomefile", guessedName).toString();
        } catch (JSONException ignored) { }
        // The name label is refreshed only when the view has been created.
        if (nome != null) refresh();
      }

      @Override
      public void onPickedImageError(Exception e) {
        Timber.w(e);
        CampoEditorUtils.showErrorDialog(CampoEditorFileFragment.this, getString(R.string.GENERIC_ERROR), e.getMessage());
      }
    });
  }

  @Override
  protected Object getCampoEditorValue() {
    // Keeps the never-null contract of the base class by returning an empty string when the field
    // had no value.
    return valore == null ? "" : valore;
  }

}
