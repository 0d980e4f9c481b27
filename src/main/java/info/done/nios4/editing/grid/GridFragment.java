package info.done.nios4.editing.grid;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.lorenzostanco.utils.ToastQueue;

import icepick.Icepick;

import info.done.nios4.R;
import info.done.nios4.editing.FragmentSaveableWithChanges;
import info.done.nios4.editing.editor.CampoEditorManager;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeFileManager;
import info.done.syncone.SynconeUtils;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Shows an editable grid for one table inside a bare FrameLayout. onActivityCreated opens the
 * database if needed and builds a GridManager, which holds rows, validation and saving. It then
 * builds a GridViewManager, which draws into this fragment's view using the owning activity's
 * field editor. The managers' state bundles are kept in fields between onSaveInstanceState and the
 * next onActivityCreated. In selection-only mode, tapping a row posts a sticky
 * GridSelectionOnlyEvent and goes back instead of editing. save runs the manager's checks,
 * increments cloud counters, then writes the changes.
 */
public class GridFragment extends FragmentSaveableWithChanges {

  /**
   * La tabella rappresentata dalla griglia
   */
  protected String tableName;
  /**
   * Setta se da mostrare la griglia a pieno schermo oppure solamente per selezione
   */
  protected boolean selectionOnly = false;

  //
  // Managers
  //

  protected GridManager manager;

  protected GridViewManager viewManager;

  //
  // Saves
  //

  Bundle managerInstanceState = null;
  /**
   * Set in onSaveInstanceState. A non-null managerInstanceState makes onActivityCreated restore
   * rows instead of reloading them from the database.
   */
  Bundle viewManagerInstanceState = null;

  //
  // Static
  //

  public static GridFragment newInstance(String tableName) {
    GridFragment fragment = new GridFragment();
    Bundle bundle = new Bundle();
    bundle.putString("tablename", tableName);
    fragment.setArguments(bundle);
    return fragment;
  }

  public static GridFragment newInstanceForSelectionOnly(String tableName) {
    GridFragment fragment = GridFragment.newInstance(tableName);
    // Adds the flag to the same arguments bundle newInstance just set, so onCreate reads both
    // keys.
    fragment.getArguments().putBoolean("selectionOnly", true);
    return fragment;
  }

  //
  // Standard callbacks
  //

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    tableName = getArguments().getString("tablename");
    selectionOnly = getArguments().getBoolean("selectionOnly", false);

    Icepick.restoreInstanceState(this, savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The view starts empty; GridViewManager takes getView() as its ViewGroup root and fills it.
    FrameLayout fl = new FrameLayout(inflater.getContext());
    fl.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.dettaglio_bg));
    return fl;
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Owner supplies the editor passed to GridViewManager, so any other host activity fails at
    // once.
    if (!(getActivity() instanceof GridFragment.Owner)) {
      throw new RuntimeException("Il fragment della griglia è stato creato da una activity che non implementa l'interfaccia richiesta!");
    }

    Syncone dbs = DatabaseManager.getCurrentSynconeNN(this.getContext());
    SynconeFileManager fileManager = DatabaseManager.getCurrentFileManagerNN(this.getContext());

    // openDatabase's result records whether this call did the opening, so the last line closes the
    // database only in that case.
    boolean openedDB = dbs.openDatabase();
    this.manager = new GridManager(this.getActivity(), dbs, fileManager, null, tableName);

    if (this.managerInstanceState != null) {
      this.manager.restoreInstanceState(this.managerInstanceState);
    } else {
      this.manager.loadRowsFromDB();
    }

    this.viewManager = new GridViewManager(
        this.getActivity(),
        dbs,
        (ViewGroup) getView(),
        this.manager,
        ((GridFragment.Owner) this.getActivity()).getEditor(),
        selectionOnly
    );
    // Called even when no state was saved, in which case the bundle passed is null.
    this.viewManager.restoreInstanceState(this.viewManagerInstanceState);

    // Set selection only mode if enabled
    if (selectionOnly) {
      this.viewManager.setToolbarVisibility(false);
      this.viewManager.setSelectionOnlyListener(new GridViewManager.SelectionOnlyListener() {
        @Override
        public void onSelect(Map<String, SynconeCampo> rowValues) {
          // The row's gguid field becomes the event's key. postSticky keeps the event for
          // subscribers that register after the back navigation.
          SynconeCampo keyField = rowValues.get("gguid");
          EventBus.getDefault().postSticky(new GridSelectionOnlyEvent(
              GridFragment.this.tableName,
              keyField.getObj().toString(),
              SynconeUtils.recordToContentValues(rowValues.values())
          ));
          requireActivity().onBackPressed();
        }
      });
    }

    if (openedDB) dbs.closeDatabase();
  }

  @Override
  public void save(final SaveCallback callback) {
    // The checks short-circuit in this order. When one fails, nothing is saved and the callback is
    // never called.
    if (this.manager.checkObbligatori()
        && this.manager.checkLimitiDatabase(null)
        && this.manager.checkCampiNonDuplicabili()
        && this.manager.checkContatori()
        ) {
      // Cloud counters are incremented before the rows are written; saving happens only in done().
      this.manager.incrementaContatoriCloud(new GridManager.ContatoriCloudCallback() {
        @Override
        public void done() {
          // A toast and the callback follow success; a generic error dialog follows failure.
          if (saveChanges()) {
            ToastQueue.enqueue(GridFragment.this.getContext(), R.string.SAVE_SUCCESS, Toast.LENGTH_LONG);
            if (callback != null) {
              callback.onSaved();
            }
          } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(GridFragment.this.getContext());
            builder.setTitle(R.string.GENERIC_ERROR);
            builder.setMessage(R.string.GENERIC_ERROR_MSG);
            builder.setPositiveButton(R.string.OK, null);
            builder.show();
          }
        }
      });
    }
  }

  @Override
  public boolean hasChanges() {
    return this.manager.hasChanges();
  }

  /**
   * Reports success without writing anything when the manager has no changes.
   */
  private boolean saveChanges() {
    if (this.manager.hasChanges()) {
      Timber.v("Saving changes in tabella: " + this.manager.getTable().getNomeTabella());
      return this.manager.saveChanges();
    } else {
      Timber.v("No changes in tabella: " + this.manager.getTable().getNomeTabella());
    }

    return true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Captures both managers' current state into fields so a later onActivityCreated can restore
    // them.
    this.managerInstanceState = this.manager.saveInstanceState();
    this.viewManagerInstanceState = this.viewManager.saveInstanceState();

    Icepick.saveInstanceState(this, outState);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // The view manager is unloaded and dropped with the view; onActivityCreated builds a fresh
    // one.
    if (this.viewManager != null) {
      this.viewManager.unload();
      this.viewManager = null;
    }
  }

  /**
   * Da implementare nelle activity che hanno un GridFragment.
   */
  public interface Owner {

    CampoEditorManager getEditor();

    ProgressOverlayUtil getProgressOverlay();

  }

  /**
   * Evento inviato con EventBus
   */
  public static class GridSelectionOnlyEvent {
    private final String tableName;
    private final String gguid;
    private final ContentValues record;

    /**
     * Carries the chosen row's table, gguid and full record as ContentValues to whoever receives
     * it from EventBus.
     */
    public GridSelectionOnlyEvent(String tableName, String gguid, ContentValues record) {
      this.tableName = tableName;
      this.gguid = gguid;
      this.record = record;
    }

    public String getTableName() {
      return this.tableName;
    }

    public String getGGUID() {
      return this.gguid;
    }

    public ContentValues getRecord() {
      return this.record;
    }
  }

}
