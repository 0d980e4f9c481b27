/*
 * Hosts a GridFragment for the table named by the "tablename" extra and titles the screen with
 * that table's translated label from so_tables. Through the GridFragment.Owner interface it lends
 * its CampoEditorManager and progress overlay to the fragment, which builds its grid around them.
 * A back press first closes an open field editor. If the grid still has unsaved changes, the user
 * chooses to save, discard or cancel. Navigation from a notification goes through the same prompt
 * before the activity finishes and hands over to the callback.
 */
package info.done.nios4.editing.grid;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import info.done.nios4.Ads;
import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.editing.FragmentSaveableWithChanges;
import info.done.nios4.editing.editor.CampoEditorManager;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.reminders.ReminderNotificationReceiverActivity;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeTable;
import info.done.syncone.SynconeTranslations;

/**
 * Activity che mostra la griglia di dettaglio in una tabella.
 */

public class GridActivity extends ReminderNotificationReceiverActivity implements GridFragment.Owner {

  @BindView(R.id.title)
  TextView titleView;

  private GridFragment gridFragment;

  private ProgressOverlayUtil progressOverlay;
  private CampoEditorManager editor;

  public static void startActivity(Context context, String tableName) {
    context.startActivity(buildIntent(context, tableName));
  }

  /**
   * The extra key "tablename" must match the one onCreate reads back.
   */
  public static Intent buildIntent(Context context, String tableName) {
    Intent i = new Intent(context, GridActivity.class);
    i.putExtra("tablename", tableName);
    return i;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_grid);

    ButterKnife.bind(this);

    // The editor receives the saved state so it can be rebuilt together with the activity;
    // getEditor exposes it to the fragment.
    editor = new CampoEditorManager(this, savedInstanceState);
    progressOverlay = new ProgressOverlayUtil(this, findViewById(R.id.progress_overlay));

    String tableName = getIntent().getStringExtra("tablename");

    // Finds the so_tables row whose tablename matches the extra case-insensitively, and wraps the
    // first match in a SynconeTable.
    ContentValues tableRecord = Syncone.getFirst(DatabaseManager.getCurrentSynconeNN(this)
        .modelForTable("so_tables",
            null, null,
            "tablename = ? COLLATE NOCASE", new String[]{tableName}
        ));
    SynconeTable table = new SynconeTable(tableRecord);

    titleView.setText(SynconeTranslations.get().map(this, table.getEtichetta()));

    // Only a fresh launch adds a new fragment. After recreation the FragmentManager has already
    // restored it into grid_container, so it is looked up there instead of adding a second copy.
    if (savedInstanceState == null) {
      gridFragment = GridFragment.newInstance(tableName);
      getSupportFragmentManager()
          .beginTransaction()
          .replace(R.id.grid_container, gridFragment)
          .commit();
    } else {
      gridFragment = (GridFragment) getSupportFragmentManager().findFragmentById(R.id.grid_container);
    }

    Ads.setupBanner(this);

  }

  @Override
  protected void onStart() {
    super.onStart();

    App app = (App) getApplication();
    // The screen name sent to analytics reads as "Griglia: " followed by the table label held by
    // the fragment's manager.
    app.analyticsSendScreen(String.format("Griglia: %s", gridFragment.manager.getTable().getEtichetta()));
  }

  @OnClick(R.id.close)
  void close() {
    onBackPressed();
  }

  /**
   * Handles back presses in order: first an open field editor, then pending grid changes, and only
   * then the normal back navigation.
   */
  @Override
  public void onBackPressed() {
    // Chiudi editor campo
    if (editor.isOpen()) {
      editor.close();
      return;
    }

    if (gridFragment != null && gridFragment.hasChanges()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(R.string.PENDING_CHANGES_TTL_SAVE);
      builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // The activity only leaves if the save reaches onSaved. When a validation check fails,
          // the callback is never called and the user stays on the grid.
          gridFragment.save(new FragmentSaveableWithChanges.SaveCallback() {
            @Override
            public void onSaved() {
              GridActivity.super.onBackPressed();
            }
          });
        }
      });
      builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          GridActivity.super.onBackPressed();
        }
      });
      // Cancel has no listener, so it just dismisses the prompt and keeps the activity open.
      builder.setNeutralButton(R.string.CANCEL, null);
      builder.show();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onDestroy() {
    progressOverlay.unbind();
    super.onDestroy();
  }

  @Override
  public CampoEditorManager getEditor() {
    return editor;
  }

  @Override
  public ProgressOverlayUtil getProgressOverlay() {
    return progressOverlay;
  }

  @Override
  protected void notificationGoRequest(Callback callback) {
    // Same save, discard or cancel prompt as in onBackPressed, but every exit path finishes this
    // activity before letting the callback go elsewhere.
    if (gridFragment != null && gridFragment.hasChanges()) {

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(R.string.PENDING_CHANGES_TTL_SAVE);
      builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          gridFragment.save(new FragmentSaveableWithChanges.SaveCallback() {
            @Override
            public void onSaved() {

              finish();
              callback.go(GridActivity.this);

            }
          });
        }
      });
      builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

          finish();
          callback.go(GridActivity.this);

        }
      });
      builder.setNeutralButton(R.string.CANCEL, null);
      builder.show();

    } else {

      finish();
      callback.go(this);

    }
  }

}
