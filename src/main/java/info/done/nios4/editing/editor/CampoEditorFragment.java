/*
 * Base of every field editor: builds a frame with the field's label, the subclass's body, and
 * confirm and cancel buttons. CampoEditorManager sets campo, campiPerNome and manager before
 * attaching the fragment, so onCreateView relies on campo being set. Confirm reads
 * getCampoEditorValue, writes it into the field with setObj and closes through the manager, while
 * cancel closes without writing. The fragment stays registered on the default EventBus between
 * onStart and onStop.
 */
package info.done.nios4.editing.editor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import info.done.nios4.R;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeTranslations;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * Editor di un campo: etichetta, corpo (dalla sottoclasse), conferma e annulla. Lo apre e lo chiude
 * {@link CampoEditorManager}; la conferma scrive il valore nel campo, il cui owner riceve la modifica.
 */
public abstract class CampoEditorFragment extends Fragment {

  /**
   * Set by CampoEditorManager.open before the fragment is committed. Confirming writes into this
   * object directly.
   */
  protected SynconeCampo campo;
  /**
   * Gli altri campi del record (può essere null)
   */
  protected Map<String, SynconeCampo> campiPerNome;

  /**
   * Package-private so only the manager sets it; when null, closing only hides the keyboard.
   */
  CampoEditorManager manager;


  protected abstract View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

  /**
   * @return il valore attuale dell'editor, mai null
   */
  protected abstract Object getCampoEditorValue();


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_campo_editor, container, false);
    TextView label = v.findViewById(R.id.campo_editor_label);
    // The translated label is used, and the field name is shown when the translation is blank.
    String etichetta = SynconeTranslations.get().map(inflater.getContext(), campo.getEtichetta());
    label.setText(StringUtils.defaultIfBlank(etichetta, campo.getNomeCampo()));
    ((ViewGroup) v.findViewById(R.id.campo_editor_body)).addView(onCreateCampoEditorView(inflater, (ViewGroup) v.findViewById(R.id.campo_editor_body), savedInstanceState));
    v.findViewById(R.id.campo_editor_confirm).setOnClickListener(b -> confirmCampoEditorValue());
    v.findViewById(R.id.campo_editor_cancel).setOnClickListener(b -> close());
    return v;
  }

  // Le sottoclassi ricevono eventi (per esempio la localizzazione) mentre l'editor è visibile
  @Override
  public void onStart() {
    super.onStart();
    try {
      EventBus.getDefault().register(this);
    }
    catch (EventBusException ignored) {
      // Editor senza metodi @Subscribe
    }
  }

  @Override
  public void onStop() {
    // Pairs with the registration in onStart.
    EventBus.getDefault().unregister(this);
    super.onStop();
  }


  /**
   * Scrive il valore nel campo e chiude l'editor
   */
  protected void confirmCampoEditorValue() {
    hideKeyboard();
    // The value is read before close, because close removes this fragment and its views from the
    // activity.
    campo.setObj(getCampoEditorValue());
    close();
  }

  private void close() {
    hideKeyboard();
    if (manager != null) manager.close();
  }

  /**
   * Does nothing when the view is not created or the input method service is unavailable.
   */
  void hideKeyboard() {
    View v = getView();
    if (v != null) {
      InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
  }

}
