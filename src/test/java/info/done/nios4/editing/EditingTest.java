/*
 * Builds a local database in the Robolectric application with one table, two fields and one
 * record, registers it and makes it current, then drives the detail and grid screens against it.
 * Setup runs before each test. It opens the Syncone connection, creates the database, adds the
 * table, fields and record, then closes it. Each test acts on the screen and then reads the stored
 * rows back through the same syncone field. That way the check is against the table itself, not
 * only the views.
 */
package info.done.nios4.editing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.editing.grid.GridActivity;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.syncone.Syncone;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A record opened from a list: its visible fields are shown, one is edited and the record saved.
 * A table in the grid: a row added, and saved when leaving.
 */
@RunWith(RobolectricTestRunner.class)
public class EditingTest {

  /**
   * Kept from setup so the tests can read rows back after a screen has saved them.
   */
  private Syncone syncone;

  @Before
  public void localDatabaseWithARecord() {
    Context context = RuntimeEnvironment.getApplication();
    Database database = new Database();
    database.name = "local_dettaglio";
    database.label = "Test";
    // A local database. The detail test later finds it through DatabaseManager, not by a name
    // passed in.
    database.local = true;
    syncone = database.syncone(context);
    // The database has to be opened and created before a table or field can be added to it.
    syncone.openDatabase();
    syncone.createDatabase();
    syncone.createTable("clienti");
    // Each pair holds a field name and the value stored as both displayable and editable. nome
    // gets Integer.MAX_VALUE and note gets 0. The detail test expects only nome on screen.
    for (String[] f : new String[][]{{"nome", "2147483647"}, {"note", "0"}}) {
      ContentValues model = new ContentValues();
      // The label is the name in upper case, so "nome" becomes the "NOME" the detail test reads.
      model.put("fieldlabel", f[0].toUpperCase());
      model.put("displayable", Long.parseLong(f[1]));
      model.put("editable", Long.parseLong(f[1]));
      syncone.createField("clienti", f[0], 0, model);
    }
    ContentValues record = new ContentValues();
    record.put("gguid", "c1");
    record.put("nome", "Rossi");
    record.put("note", "hidden");
    // eli is 0 here, so this record is one of the two rows the grid test counts with "eli = 0".
    record.put("eli", 0);
    syncone.updateRecords("clienti", Collections.singletonList(record));
    syncone.closeDatabase();
    // Registered and made current, so activities started with only a table name and gguid work on
    // this database.
    DatabaseManager.addDatabaseLocal(context, database);
    DatabaseManager.setCurrentDatabase(context, database.name);
  }

  @Test
  public void editAVisibleFieldAndSave() {
    Context context = RuntimeEnvironment.getApplication();
    // setup() takes the activity through create, start and resume, so its field views exist before
    // they are read.
    DettaglioActivity activity = Robolectric.buildActivity(DettaglioActivity.class,
        DettaglioActivity.buildIntentForEditing(context, "clienti", "c1")).setup().get();

    // Only the field the user may see
    ViewGroup fields = activity.findViewById(R.id.fields);
    // One child only: note is left out even though the record has a value for it.
    assertEquals(1, fields.getChildCount());
    assertEquals("NOME", ((TextView) fields.getChildAt(0).findViewById(R.id.campo_label)).getText().toString());
    assertEquals("Rossi", ((TextView) fields.getChildAt(0).findViewById(R.id.campo_value)).getText().toString());
    // hasChanges stays false until an edit is confirmed, and goes back to false after the save.
    assertFalse(activity.hasChanges());

    // Field editor: new text, confirmed
    fields.getChildAt(0).performClick();
    // Clicking the field row adds the editor fragment under the tag "campo_editor".
    Fragment editor = activity.getSupportFragmentManager().findFragmentByTag("campo_editor");
    assertNotNull(editor);
    ((EditText) editor.requireView().findViewById(R.id.value)).setText("Bianchi");
    editor.requireView().findViewById(R.id.campo_editor_confirm).performClick();
    // Confirming copies the new text into the row's value view before anything is stored.
    assertEquals("Bianchi", ((TextView) fields.getChildAt(0).findViewById(R.id.campo_value)).getText().toString());
    assertTrue(activity.hasChanges());

    activity.findViewById(R.id.save).performClick();
    // Idling the main looper lets work posted by the save click run before the table is read.
    ShadowLooper.idleMainLooper();
    assertFalse(activity.hasChanges());
    assertEquals("Bianchi", syncone.modelForTable("clienti", "c1").getAsString("nome"));
    // The hidden field keeps its stored value, so saving one edited field does not overwrite the
    // others.
    assertEquals("hidden", syncone.modelForTable("clienti", "c1").getAsString("note"));
  }

  @Test
  public void gridRowAddedIsSavedOnLeaving() {
    Context context = RuntimeEnvironment.getApplication();
    GridActivity activity = Robolectric.buildActivity(GridActivity.class, GridActivity.buildIntent(context, "clienti")).setup().get();
    ViewGroup rows = activity.findViewById(R.id.grid_rows);
    // The setup record is the only data row at start.
    assertEquals(2, rows.getChildCount());    // header and the record

    activity.findViewById(R.id.grid_add).performClick();
    // The add click appends a row to the grid at once, before anything is saved.
    assertEquals(3, rows.getChildCount());

    // Back with an unsaved row shows a dialog. Its positive button saves, and the activity then
    // finishes.
    activity.onBackPressed();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(activity.isFinishing());
    // Two rows with eli = 0: the setup record and the row added in the grid.
    assertEquals(2, syncone.modelForTable("clienti", null, null, "eli = 0", null).size());
  }
}
