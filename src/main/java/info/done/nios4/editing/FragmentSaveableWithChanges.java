/*
 * Base for fragments that hold unsaved edits. The host asks hasChanges before leaving and calls
 * save, whose callback tells it the save is done.
 */
package info.done.nios4.editing;

import androidx.fragment.app.Fragment;

/**
 * Fragment con modifiche in sospeso che si possono salvare: l'activity che lo ospita chiede se
 * salvare prima di uscire.
 */
public abstract class FragmentSaveableWithChanges extends Fragment {

  /**
   * Chiamata solo a salvataggio riuscito.
   */
  public interface SaveCallback {
    void onSaved();
  }

  public abstract void save(SaveCallback callback);

  public abstract boolean hasChanges();

}
