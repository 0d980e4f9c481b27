/*
 * Picks the editor subclass for a field's type group, gives it the field, the other fields and
 * itself, and shows it in R.id.campo_editor_container under one tag. This keeps at most one editor
 * per activity. Opening replaces any open editor, and closing removes it and notifies the
 * standalone listener once for standalone opens. The edited field is not saved, so an editor
 * restored after recreation is removed in the constructor, which therefore needs the activity's
 * fragments already restored.
 */
package info.done.nios4.editing.editor;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import info.done.nios4.R;
import info.done.syncone.SynconeCampo;

import java.util.Map;

/**
 * Apre sopra l'activity (nel contenitore R.id.campo_editor_container del suo layout) l'editor
 * adatto al tipo di un campo, e lo chiude.
 */
public class CampoEditorManager {

  /**
   * The single tag through which isOpen, close and the constructor find the current editor.
   */
  private static final String TAG = "campo_editor";

  /**
   * Per le activity che esistono solo per l'editor: avvisate alla sua chiusura
   */
  public interface StandaloneListener {
    void onCampoEditorClose();
  }

  private final FragmentActivity activity;
  private final StandaloneListener standaloneListener;
  /**
   * Set on each open and cleared before the listener is called, so one standalone open causes at
   * most one notification.
   */
  private boolean standalone = false;

  public CampoEditorManager(FragmentActivity activity, Bundle savedInstanceState) {
    this(activity, savedInstanceState, null);
  }

  public CampoEditorManager(FragmentActivity activity, Bundle savedInstanceState, StandaloneListener standaloneListener) {
    this.activity = activity;
    this.standaloneListener = standaloneListener;
    // Il campo in modifica non sopravvive alla ricreazione: un editor ripristinato viene tolto
    if (savedInstanceState != null) {
      Fragment f = getFragmentManager().findFragmentByTag(TAG);
      // Removed synchronously, so a following open or isOpen already sees no editor.
      if (f != null) getFragmentManager().beginTransaction().remove(f).commitNow();
    }
  }

  /**
   * Apre l'editor del campo
   *
   * @param campiPerNome gli altri campi del record, o null
   * @param standalone   se alla chiusura va avvisato lo StandaloneListener
   */
  public void open(SynconeCampo campo, Map<String, SynconeCampo> campiPerNome, boolean standalone) {
    // Closing an open standalone editor here also fires onCampoEditorClose before the new editor
    // opens.
    if (isOpen()) close();
    this.standalone = standalone;
    CampoEditorFragment fragment;
    // Types missing from GRUPPI_TIPI_CAMPO count as group 2 and fall to the text editor. For
    // example, group 4 gives the file editor and group 7 the date editor.
    switch (SynconeCampo.GRUPPI_TIPI_CAMPO.containsKey(campo.getTipoCampo()) ? SynconeCampo.GRUPPI_TIPI_CAMPO.get(campo.getTipoCampo()) : 2) {
      case 3: case 5: case 6: fragment = new CampoEditorSceltaFragment(); break;
      case 4: fragment = new CampoEditorFileFragment(); break;
      case 7: fragment = new CampoEditorDataFragment(); break;
      case 8: fragment = new CampoEditorPosizioneGeograficaFragment(); break;
      default: fragment = new CampoEditorTestoFragment(); break;
    }
    fragment.campo = campo;
    fragment.campiPerNome = campiPerNome;
    fragment.manager = this;
    // Synchronous commit, so isOpen returns true as soon as open returns.
    getFragmentManager().beginTransaction().replace(R.id.campo_editor_container, fragment, TAG).commitNow();
  }

  public boolean isOpen() {
    return getFragmentManager().findFragmentByTag(TAG) != null;
  }

  public void close() {
    Fragment f = getFragmentManager().findFragmentByTag(TAG);
    if (f != null) {
      // Allowing state loss lets close run even after the activity saved its state without
      // throwing.
      getFragmentManager().beginTransaction().remove(f).commitNowAllowingStateLoss();
    }
    if (standalone && standaloneListener != null) {
      standalone = false;
      standaloneListener.onCampoEditorClose();
    }
  }

  private FragmentManager getFragmentManager() {
    return activity.getSupportFragmentManager();
  }

}
