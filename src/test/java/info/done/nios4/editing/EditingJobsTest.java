package info.done.nios4.editing;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;


import info.done.nios4.R;
import info.done.nios4.StandInTestSupport;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.editing.grid.GridActivity;
import info.done.nios4.editing.grid.GridFragment;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.moduli.common.DataListAdapter;
import info.done.nios4.moduli.common.ModuloFragment;
import info.done.nios4.utils.ui.ImageViewerActivity;
import info.done.syncone.Syncone;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The record editor on the sample account's cloud documents (ed_documenti, rows in ed_righe). */
@RunWith(RobolectricTestRunner.class)
public class EditingJobsTest extends StandInTestSupport {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set again before every test from the current database, so every check below reads the same
	 * local store the editor writes to.
	 */
	private Syncone syncone;

	@Before
	public void demoCloud() {
		syncone = loginDemoSynced(context).syncone(context);
	}

	/**
	 * A null gguid opens an empty new document; otherwise the existing record is loaded for
	 * editing.
	 */
	private DettaglioActivity open(String gguid) {
		return launch(DettaglioActivity.class, gguid == null ? DettaglioActivity.buildIntentForNew(context, "ed_documenti", null, null)
				: DettaglioActivity.buildIntentForEditing(context, "ed_documenti", gguid));
	}

	/**
	 * Scans the rows of the fields container in order and returns the first whose label matches
	 * exactly; if none matches, it throws an AssertionError carrying the label.
	 */
	private static View field(DettaglioActivity a, String label) {
		ViewGroup fields = a.findViewById(R.id.fields);
		for (int i = 0; i < fields.getChildCount(); i++) {
			if (((TextView) fields.getChildAt(i).findViewById(R.id.campo_label)).getText().toString().equals(label)) return fields.getChildAt(i);
		}
		throw new AssertionError(label);
	}

	/**
	 * Returns the displayed form of the value, such as a check mark or a formatted amount, not the
	 * stored column.
	 */
	private static String value(DettaglioActivity a, String label) {
		return ((TextView) field(a, label).findViewById(R.id.campo_value)).getText().toString();
	}

	/**
	 * A row opens its editor synchronously on click. A field without one, such as a calculated
	 * field, leaves no fragment with the tag, and the result is null.
	 */
	private static View editor(DettaglioActivity a, String label) {
		field(a, label).performClick();
		Fragment editor = a.getSupportFragmentManager().findFragmentByTag("campo_editor");
		return editor == null ? null : editor.requireView();
	}

	private static void pick(DettaglioActivity a, String label, int position) {
		// The position counts the list as offered, after anything the editor leaves out.
		ListView list = editor(a, label).findViewById(R.id.campo_editor_list);
		list.performItemClick(null, position, 0);
	}

	private static void type(DettaglioActivity a, String label, String text) {
		View editor = editor(a, label);
		((EditText) editor.findViewById(R.id.value)).setText(text);
		// Confirming is what writes the typed text back into the record; setting the text alone
		// changes nothing.
		editor.findViewById(R.id.campo_editor_confirm).performClick();
	}

	private ContentValues doc(String gguid) {
		// Reads the stored row straight from the database, so it only reflects what has been
		// saved.
		return syncone.modelForTable("ed_documenti", gguid);
	}

	@Test
	public void editEachFieldTypeSaveAndSync() throws Exception {
		// the documents' module list
		androidx.appcompat.app.AppCompatActivity home = launch(androidx.appcompat.app.AppCompatActivity.class, new Intent(context, androidx.appcompat.app.AppCompatActivity.class));
		// The documents' form record is shown as a list in a bare host activity, so the adapter
		// can be checked again after the save.
		ModuloFragment list = showModulo(home, syncone.modelForTable("so_forms", "ed-form-documenti"), true);
		DataListAdapter adapter = (DataListAdapter) ((androidx.recyclerview.widget.RecyclerView) list.requireView().findViewById(R.id.list)).getAdapter();
		// The first list item shows the client as it was before editing; the check after the save
		// shows that the list refreshes itself.
		assertEquals("Rossi srl", adapter.getDataItem(0).getAsString("cliente"));

		DettaglioActivity a = open("ed-doc-0001");
		assertEquals("900.00", value(a, "Totale"));
		assertEquals("Rossi srl", value(a, "Cliente"));

		// Stored as 1 once saved; shown as a check mark.
		pick(a, "Pagato", 0);
		assertEquals("\u2713", value(a, "Pagato"));
		pick(a, "Stato", 0);
		assertEquals("Bozza", value(a, "Stato"));
		pick(a, "Cliente", 1);                        // Rossi, Bianchi, Neri (the trashed one is not offered)
		// Picking another client fills the Email field from the linked record.
		assertEquals("ordini@bianchi.example", value(a, "Email"));
		pick(a, "Categoria", 2);                      // Servizi, Consulenza below it, Hardware
		assertEquals("Hardware", value(a, "Categoria"));
		// A second editor on another table, opened only to check the options of its list field.
		DettaglioActivity attivita = launch(DettaglioActivity.class, DettaglioActivity.buildIntentForNew(context, "mod_appuntamenti", null, null));
		pick(attivita, "Area", 1);                    // Nord, Sud
		assertEquals("Sud", value(attivita, "Area"));
		// DatePicker months start at 0, so passing 2 sets the third month. The field keeps the
		// date as one number laid out as year, month, day, hour, minute and second, with the time
		// at zero.
		View date = editor(a, "Data");
		((DatePicker) date.findViewById(R.id.campo_editor_date)).updateDate(2026, 2, 1);
		date.findViewById(R.id.campo_editor_confirm).performClick();
		assertEquals(20260301000000L, a.getFieldByName("data").getObj());
		// The total is recalculated as soon as the discount is confirmed, before any save.
		type(a, "Sconto", "-20%");
		assertEquals("800.00", value(a, "Totale"));
		assertNull("a calculated field is not editable", editor(a, "Totale"));

		// an address with two hits: the user picks one
		View geo = editor(a, "Consegna");
		((EditText) geo.findViewById(R.id.value)).setText("via roma");
		// The search goes to the server on a worker thread; two hits bring up a choice dialog
		// instead of filling the field.
		geo.findViewById(R.id.search).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
		geo.findViewById(R.id.campo_editor_confirm).performClick();
		assertEquals("Via Roma 1, 10123 Torino TO, Italia", value(a, "Consegna"));

		a.findViewById(R.id.save).performClick();
		// The idle runs what the save posted, so the checks below see the stored row.
		ShadowLooper.idleMainLooper();
		assertFalse(a.hasChanges());
		ContentValues saved = doc("ed-doc-0001");
		assertEquals(1L, (long) saved.getAsLong("pagato"));
		assertEquals("c-0002", saved.getAsString("gguid_cliente"));
		assertEquals("ed-cat-hardware", saved.getAsString("gguid_categoria"));
		// 800 is the recalculated total, saved along with the rest of the record.
		assertEquals(800.0, saved.getAsDouble("totale"), 0.001);
		assertEquals(45.0677, saved.getAsDouble("lat_consegna"), 0.0001);
		// the extraction groups the rows by product, summing the quantities
		List<ContentValues> riepilogo = syncone.modelForTable("ed_riepilogo", null, "prodotto", true, "gguidp = ?", new String[]{"ed-doc-0001"});
		// The three rows of the document collapse into two product groups, and the first group's
		// quantities sum to 5.
		assertEquals(2, riepilogo.size());
		assertEquals(5.0, riepilogo.get(0).getAsDouble("qta"), 0.001);
		// Same adapter as before the save, which now shows the newly picked client.
		assertEquals("Bianchi spa", adapter.getDataItem(0).getAsString("cliente"));

		syncone.sync();
		File server = new File("target/standin-test/sync/demo_cloud/database.json");
		// The sync runs in the background. Until the server's file exists and holds the picked
		// category, a read error or a missing match returns false and the wait goes on.
		waitFor(() -> {
			try {
				return new String(Files.readAllBytes(server.toPath()), StandardCharsets.UTF_8).contains("ed-cat-hardware");
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void newDocumentIsCheckedNumberedAndTrashed() {
		DettaglioActivity a = open(null);
		// The table's new-record script runs asynchronously, so the wait ends when Stato shows its
		// default.
		waitFor(() -> "Bozza".equals(value(a, "Stato")));   // the table's new-record script
		a.findViewById(R.id.save).performClick();
		ShadowLooper.idleMainLooper();
		// The save is refused, and the dialog's message is the label of the first required field
		// left empty.
		assertEquals("the required date is missing", "Data", message(ShadowDialog.getLatestDialog()));
		assertTrue(a.hasChanges());
		ShadowDialog.getLatestDialog().dismiss();

		// Confirming the date editor without touching it still gives the field a value, the
		// picker's starting date, which meets the required check.
		editor(a, "Data").findViewById(R.id.campo_editor_confirm).performClick();
		a.findViewById(R.id.save).performClick();
		waitFor(() -> !a.hasChanges());                       // the number comes from the cloud
		assertEquals("DOC-0042", value(a, "Numero"));
		// The counter record moves to the same value as the number given to the document.
		assertEquals(42L, (long) syncone.modelForTable("so_counters", "ed-cnt-documenti").getAsLong("countervalue"));
		String gguid = a.getGguid();
		assertEquals("DOC-0042", doc(gguid).getAsString("numero"));

		a.findViewById(R.id.delete).performClick();
		clickButton(AlertDialog.BUTTON_POSITIVE);
		waitFor(a::isFinishing);
		// Deleting only marks the row with eli = 1; the row stays and can still be read by gguid.
		assertEquals(1L, (long) doc(gguid).getAsLong("eli"));
	}

	@Test
	public void detailGridRowsAddedEditedRemovedSavedOrDiscarded() {
		DettaglioActivity a = open("ed-doc-0001");
		ViewGroup rows = a.findViewById(R.id.grid_rows);
		assertEquals(4, rows.getChildCount());               // header and three rows
		ViewGroup first = (ViewGroup) rows.getChildAt(1);
		// The last child of each grid row is its remove button, and index 1 is the first data row
		// after the header.
		first.getChildAt(first.getChildCount() - 1).performClick();   // remove
		// After one removal there are a header and two rows, so the added row is at index 3;
		// clicking its first cell opens a cell editor with the same tag.
		a.findViewById(R.id.grid_add).performClick();
		((ViewGroup) rows.getChildAt(3)).getChildAt(0).performClick();
		View cell = a.getSupportFragmentManager().findFragmentByTag("campo_editor").requireView();
		((EditText) cell.findViewById(R.id.value)).setText("Zucchero");
		cell.findViewById(R.id.campo_editor_confirm).performClick();
		assertEquals("Zucchero", ((TextView) ((ViewGroup) rows.getChildAt(3)).getChildAt(0)).getText().toString());

		// leaving without saving
		a.onBackPressed();
		// Going back with changes asks whether to save; the negative button leaves without saving,
		// so the removal and the new row are both lost.
		clickButton(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
		assertEquals(3, syncone.modelForTable("ed_righe", null, null, "eli = 0 AND gguidp = ?", new String[]{"ed-doc-0001"}).size());

		DettaglioActivity b = open("ed-doc-0001");
		b.findViewById(R.id.grid_add).performClick();
		b.onBackPressed();
		// The positive button saves and then closes, so the empty row that was added is stored as
		// a fourth live row.
		clickButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(b.isFinishing());
		List<ContentValues> saved = syncone.modelForTable("ed_righe", null, null, "eli = 0 AND gguidp = ?", new String[]{"ed-doc-0001"});
		assertEquals(4, saved.size());
	}

	@Test
	public void selectionOnlyGridReturnsThePickedRow() {
		GridActivity a = launch(GridActivity.class, GridActivity.buildIntent(context, "ed_categorie"));
		a.getSupportFragmentManager().beginTransaction().replace(R.id.grid_container, GridFragment.newInstanceForSelectionOnly("ed_categorie")).commitNow();
		// Row 0 is the header, so index 3 is the third category in grid order.
		ViewGroup rows = a.findViewById(R.id.grid_rows);
		((ViewGroup) rows.getChildAt(3)).getChildAt(0).performClick();
		// The pick is posted as a sticky event and the grid finishes; removing the event both
		// reads it and keeps it from reaching anything later.
		GridFragment.GridSelectionOnlyEvent e = EventBus.getDefault().removeStickyEvent(GridFragment.GridSelectionOnlyEvent.class);
		assertEquals("ed-cat-hardware", e.getGGUID());
		assertEquals("Hardware", e.getRecord().getAsString("nome"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void shareAndSaveAFileViewAnImage() throws Exception {
		// the sync brings the records, not their files: these are still only on the server
		assertFalse(DatabaseManager.getCurrentFileManagerNN(context).getFileForGGUID("f0a1c2d3-0004-4000-8000-000000000004").exists());
		DettaglioActivity a = launch(DettaglioActivity.class, DettaglioActivity.buildIntentForEditing(context, "clienti", "c-0001"));
		// The Contratto field's file editor shows the record's file name before the file itself is
		// on the device.
		View editor = editor(a, "Contratto");
		assertEquals("contratto.pdf", ((TextView) editor.findViewById(R.id.file_name)).getText().toString());
		editor.findViewById(R.id.file_share).performClick();
		// Sharing first fetches the file in the background, then starts a chooser, so the wait is
		// for the start.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real share intent, which carries the PDF MIME type.
		assertEquals("application/pdf", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		editor.findViewById(R.id.file_save).performClick();
		// The permission request goes through Dexter's own activity, and Robolectric only records
		// started activities, so it has to be launched here for the save to go on.
		launch(com.karumi.dexter.DexterActivity.class, new Intent(context, com.karumi.dexter.DexterActivity.class));
		// Saving copies the file into the public Downloads folder under its own name.
		waitFor(() -> new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "contratto.pdf").exists());
		// a picked document keeps its name (the provider's DISPLAY_NAME)
		Intent result = new Intent().setData(FileProvider.getUriForFile(context, "info.done.oneorder.provider", new File(context.getFilesDir(), "something.pdf")));
		// The result points at a provider URI for a file that is never written; the resolver hands
		// out these bytes whenever that URI is opened.
		shadowOf(context.getContentResolver()).registerInputStreamSupplier(result.getData(), () -> new ByteArrayInputStream("%PDF-1.4".getBytes()));
		editor.findViewById(R.id.file_pick).performClick();
		// The picker intent is taken from the queue and answered with the prepared result, as if
		// the user had chosen that document.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, result);
		waitFor(() -> "something.pdf".equals(((TextView) editor.findViewById(R.id.file_name)).getText().toString()));

		editor.findViewById(R.id.campo_editor_cancel).performClick();
		// Cancel leaves the Contratto editor; the Foto editor's view button fetches the image and
		// then starts the viewer.
		editor(a, "Foto").findViewById(R.id.file_view).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer gets a local path, and the file has to exist there by the time the viewer
		// starts.
		assertTrue(new File(viewer.getStringExtra("file")).exists());
		a.pickImageForScript("foto", null);                           // a script's pick keeps it too
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, result);
		// The field keeps a JSON value, and the picked name appears in it as nomefile.
		waitFor(() -> a.getFieldByName("foto").getObj().toString().contains("\"nomefile\":\"something.pdf\""));
	}

	@Test
	public void geoPositionFromOneHitAndNoLocationFixHere() {
		DettaglioActivity a = open("ed-doc-0001");
		View geo = editor(a, "Consegna");
		((EditText) geo.findViewById(R.id.value)).setText("maggiore bologna");
		geo.findViewById(R.id.search).performClick();
		// one hit: taken at once
		waitFor(() -> "Piazza Maggiore 1, 40124 Bologna BO, Italia".equals(((EditText) geo.findViewById(R.id.value)).getText().toString()));

		// Play services are missing under Robolectric: they say so, and the user cancels the wait for a fix
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		// With the location permissions granted, the location button opens a waiting dialog as a
		// child of the editor fragment, and launching Dexter's activity lets the request go
		// through.
		geo.findViewById(R.id.location).performClick();
		ShadowLooper.idleMainLooper();
		launch(com.karumi.dexter.DexterActivity.class, new Intent(context, com.karumi.dexter.DexterActivity.class));
		Fragment editorFragment = a.getSupportFragmentManager().findFragmentByTag("campo_editor");
		androidx.fragment.app.DialogFragment wait = (androidx.fragment.app.DialogFragment) editorFragment.getChildFragmentManager().getFragments().get(0);
		// The Play services error dialog is added to the activity under its own tag; the wait
		// below stays open until the user cancels it.
		waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("GooglePlayServicesErrorDialog") != null);
		wait.requireDialog().findViewById(R.id.cancel).performClick();
		ShadowLooper.idleMainLooper();
		// Cancelling removes the waiting dialog, so the editor has no child fragments left.
		assertTrue(editorFragment.getChildFragmentManager().getFragments().isEmpty());

		// Confirming keeps the single geocoded hit: the latitude column and the JSON position
		// column are both filled from it.
		geo.findViewById(R.id.campo_editor_confirm).performClick();
		assertEquals(44.4939, (double) a.getFieldByName("lat_consegna").getObj(), 0.0001);
		assertEquals("{\"lat\":44.4939,\"lng\":11.3428}", a.getFieldByName("dat_consegna").getObj());
	}

	@Test
	public void fieldsAreGroupedInTabsByPanel() {
		DettaglioActivity a = open("ed-doc-0001");
		ViewGroup tabs = a.findViewById(R.id.tabs);
		// Only fields with a panel make tabs; fields without one stay visible on every tab.
		assertEquals(2, tabs.getChildCount());                              // Note, Altro
		assertEquals(View.VISIBLE, field(a, "Cliente").getVisibility());    // no panel: always shown
		assertEquals(View.VISIBLE, field(a, "Note").getVisibility());
		assertEquals(View.GONE, field(a, "Riferimento").getVisibility());
		// Switching tabs hides the first panel's fields and shows the second panel's.
		tabs.getChildAt(1).performClick();
		assertEquals(View.GONE, field(a, "Note").getVisibility());
		assertEquals(View.VISIBLE, field(a, "Riferimento").getVisibility());
		a.hideTabs(true);                                                   // a script's hidetabs: every field shows
		assertEquals(View.GONE, tabs.getVisibility());
		assertEquals(View.VISIBLE, field(a, "Note").getVisibility());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void usersSharingTheRecordAreSavedInUta() {
		DettaglioActivity a = open("ed-doc-0001");
		// on a phone the title reads on one line and each toolbar button is whole on screen
		assertEquals(1, ((TextView) a.findViewById(R.id.title)).getLineCount());
		for (int id : new int[]{R.id.close, R.id.uta, R.id.print, R.id.delete, R.id.save}) {
			View button = a.findViewById(id);
			int[] at = new int[2];
			button.getLocationOnScreen(at);
			// 360dp at xhdpi, which is two pixels per dp, gives a screen 720 pixels wide, so each
			// button has to start at 0 or later and end by 720.
			assertTrue(button.isShown() && at[0] >= 0 && at[0] + button.getWidth() <= 720);
		}
		TextView uta = a.findViewById(R.id.uta);
		uta.performClick();
		ListView users = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The list allows more than one choice; positions 0 and 2 are checked.
		users.performItemClick(null, 0, 0);                                 // Demo, Ospite, Agente
		users.performItemClick(null, 2, 0);
		clickButton(AlertDialog.BUTTON_POSITIVE);
		// Shown as the chosen users' initials.
		assertEquals("DE, AG", uta.getText().toString());
		a.findViewById(R.id.save).performClick();
		ShadowLooper.idleMainLooper();
		// Stored as the chosen users' values joined by a vertical bar.
		assertEquals("1|3", doc("ed-doc-0001").getAsString("uta"));
	}

	@Test
	public void printsTheUnsavedRecordWithTheTablesTemplate() {
		DettaglioActivity a = open("ed-doc-0001");
		type(a, "Note", "Consegna urgente");
		a.findViewById(R.id.print).performClick();
		// The PDF is written to the cache's print folder and named after the record's title.
		File pdf = new File(a.getCacheDir(), "print/" + a.getRecordTitle() + ".pdf");
		// Polled until the file can be loaded and its text holds both the number and the note,
		// which was typed but not yet saved.
		waitFor(() -> {
			try (com.tom_roush.pdfbox.pdmodel.PDDocument d = com.tom_roush.pdfbox.pdmodel.PDDocument.load(pdf)) {
				String text = new com.tom_roush.pdfbox.text.PDFTextStripper().getText(d);
				return text.contains("DOC-0041") && text.contains("Consegna urgente");
			} catch (Exception e) {
				return false;
			}
		});
		// Printing does not save, so the typed note is still a pending change.
		assertTrue(a.hasChanges());
	}
}
