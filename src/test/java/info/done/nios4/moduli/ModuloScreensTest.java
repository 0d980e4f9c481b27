/*
 * Drives the module screens of the home activity under Robolectric, against the sample database
 * the demo user receives by sync. Each test opens a module by its form gguid through the sidebar.
 * It then reads rows from the DataListAdapter and row views from the RecyclerView, which exist
 * only after shown() forces a fixed layout. Actions are checked through what Robolectric records:
 * started intents, the latest popup menu and the latest dialog. Writes are checked by querying the
 * current Syncone database.
 */
package info.done.nios4.moduli;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.karumi.dexter.DexterActivity;

import info.done.nios4.R;
import info.done.nios4.StandInTestSupport;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.moduli.cart.Cart;
import info.done.nios4.moduli.cart.CartManager;
import info.done.nios4.moduli.cart.CartPopupActivity;
import info.done.nios4.moduli.cart.CartSummaryActivity;
import info.done.nios4.moduli.common.DataListAdapter;
import info.done.nios4.moduli.common.DataListAgendaMultiAdapter;
import info.done.nios4.moduli.common.DataListGalleriaAdapter;
import info.done.nios4.moduli.common.ModuloFragment;
import info.done.nios4.utils.ui.SearchView;
import info.done.syncone.Syncone;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The list, column, gallery and agenda modules of the sample database, and their CSV export. */
@RunWith(RobolectricTestRunner.class)
public class ModuloScreensTest extends StandInTestSupport {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Assigned in setUp before every test; the helpers read the module container of this activity,
	 * so they may only be called after setUp.
	 */
	private HomeActivity home;

	/** The demo user logs in, the sample database arrives by sync, the home opens. */
	@Before
	public void setUp() {
		setupPicasso();
		loginDemoSynced(context);
		home = launchHome();
	}

	/**
	 * Selecting a module replaces the fragment in modulo_container, but the new fragment is
	 * attached only once the main looper runs, which shown() does before returning it.
	 */
	private ModuloFragment open(String gguid) {
		home.getSidebarFragment().selectModulo(gguid, false, 0);
		return shown();
	}

	private ModuloFragment shown() {
		// Runs the pending fragment transaction and posted loads; without it findFragmentById
		// could still return the previous module's fragment.
		ShadowLooper.idleMainLooper();
		Fragment fragment = home.getSupportFragmentManager().findFragmentById(R.id.modulo_container);
		RecyclerView list = fragment.getView().findViewById(R.id.list);
		if (list != null) {
			// Robolectric never lays views out on its own, so the list gets exact 800 by 3000
			// pixel bounds; otherwise the layout manager has no children and findViewByPosition
			// returns null. Modules with no R.id.list view skip this.
			list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 800, 3000);
		}
		return (ModuloFragment) fragment;
	}

	/**
	 * The gallery and agenda adapters pass through this cast as well, so they must be
	 * DataListAdapter subtypes.
	 */
	private static DataListAdapter adapter(Fragment fragment) {
		return (DataListAdapter) ((RecyclerView) fragment.getView().findViewById(R.id.list)).getAdapter();
	}

	private static List<String> titles(Fragment fragment) {
		List<String> titles = new ArrayList<>();
		DataListAdapter adapter = adapter(fragment);
		// Reads titolo in adapter order, so the assertions check the ordering as well as which
		// rows are there.
		for (int i = 0; i < adapter.getItemCount(); i++) titles.add(adapter.getDataItem(i).getAsString("titolo"));
		return titles;
	}

	private static String text(Fragment fragment, int id) {
		return ((TextView) fragment.getView().findViewById(id)).getText().toString();
	}

	/** Picks the item of the last popup menu with the given label. */
	private static void pickMenu(String label) {
		// Takes the most recent popup the application showed, so the button that opens the menu
		// must be clicked just before.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView menu = (ListView) popup.getContentView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// Each row view is built by the menu's own adapter and its first text compared with
			// the label, so the match follows what the user reads.
			if (label.equals(firstText(menu.getAdapter().getView(i, null, menu)))) {
				// Position and id are both the row index; idling afterwards lets the chosen action
				// reload the list before the caller asserts.
				menu.performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError(label + " not in the menu");
	}

	@Test
	public void listShowsTheModuleRowsAndOpensTheEditor() {
		ModuloFragment modulo = open("mod-form-attivita");
		// Trash, archive and the module's filter (no "Privato") are left out; sorted by title.
		assertEquals(List.of("Chiamata Bianchi", "Fiera di Milano", "Visita Rossi", "Visita Verdi"), titles(modulo));
		DataListAdapter adapter = adapter(modulo);
		assertTrue(adapter.hasSections());
		// The index bar's F jumps to the second row.
		assertEquals(1, adapter.getPositionForSection(List.of(adapter.getSections()).indexOf("F")));
		RecyclerView list = modulo.getView().findViewById(R.id.list);
		// The first row: its title, value formatted by its type, label strip coloured by its list value.
		View row = list.getLayoutManager().findViewByPosition(0);
		assertEquals("Chiamata Bianchi", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals(0xFFFFFF00, ((ColorDrawable) row.findViewById(R.id.colore).getBackground()).getColor());
		// Position 2 is Visita Rossi, whose amount alone gives the 150.00 EUR that
		// searchTreeAndTotals sees in the filtered totals; the value is formatted text, not the
		// stored number.
		assertEquals("150.00 EUR", adapter.getItem(context, 2).value);

		// Row 0 is Chiamata Bianchi, whose gguid is mod-app-0002: the editor receives the record's
		// gguid, not its position.
		click(row);
		// getNextStartedActivity consumes the intent it returns, so the next call sees the intent
		// of the following click.
		Intent editor = shadowOf(home).getNextStartedActivity();
		assertEquals(DettaglioActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("mod-app-0002", editor.getStringExtra("gguid"));
		click(modulo.getView().findViewById(R.id.new_insertion));
		Intent nuovo = shadowOf(home).getNextStartedActivity();
		assertEquals("mod_appuntamenti", nuovo.getStringExtra("tablename"));
		assertEquals(null, nuovo.getStringExtra("gguid"));

		// A save made in the editor reloads the list.
		Syncone syncone = DatabaseManager.getCurrentSynconeNN(context);
		// The update goes straight to Syncone, bypassing the editor; Assemblea sorts before
		// Chiamata Bianchi, so finding it at index 0 shows the list both reloaded and re-sorted.
		android.content.ContentValues record = syncone.modelForTable("mod_appuntamenti", "mod-app-0003");
		record.put("titolo", "Assemblea");
		syncone.updateRecords("mod_appuntamenti", Collections.singletonList(record));
		ShadowLooper.idleMainLooper();
		assertEquals("Assemblea", titles(modulo).get(0));
	}

	@Test
	public void searchTreeAndTotals() {
		ModuloFragment modulo = open("mod-form-attivita");
		assertEquals("650.50 EUR", text(modulo, R.id.totale_t_value));
		SearchView search = modulo.getView().findViewById(R.id.search);
		// Only the text is set; filtering runs on the main looper, hence the idle. The lower-case
		// query still matches Visita Rossi.
		search.getTextView().setText("visita ross");
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("Visita Rossi"), titles(modulo));
		// T ignores the search, P and N follow it.
		assertEquals("650.50 EUR", text(modulo, R.id.totale_t_value));
		assertEquals("150.00 EUR", text(modulo, R.id.totale_p_value));
		assertEquals("150.00 EUR", text(modulo, R.id.totale_n_value));
		search.getTextView().setText("");
		ShadowLooper.idleMainLooper();
		assertEquals(4, titles(modulo).size());

		ListView albero = modulo.getView().findViewById(R.id.albero_list);
		// Tree position 2 is the Sud branch; Chiamata Bianchi and Visita Verdi are its rows, still
		// in title order.
		albero.performItemClick(null, 2, 2); // "all", Nord, Sud
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("Chiamata Bianchi", "Visita Verdi"), titles(modulo));
	}

	@Test
	public void archivesTrashAndEmptyTrash() {
		ModuloFragment modulo = open("mod-form-attivita");
		click(modulo.getView().findViewById(R.id.archives));
		// The entry label is MODULO_ARCHIVIO_N formatted with 1, so it must match what the menu
		// builds for the first archive.
		pickMenu(context.getString(R.string.MODULO_ARCHIVIO_N, 1));
		assertEquals(List.of("Visita 2025"), titles(modulo));
		click(modulo.getView().findViewById(R.id.archives));
		pickMenu(context.getString(R.string.MODULO_CESTINO));
		assertEquals(List.of("Visita annullata"), titles(modulo));

		click(modulo.getView().findViewById(R.id.actions));
		pickMenu(context.getString(R.string.MODULO_SVUOTA_CESTINO));
		// Emptying the trash first asks for confirmation; the positive button of that appcompat
		// dialog performs the deletion.
		Dialog confirm = ShadowDialog.getLatestDialog();
		click(((androidx.appcompat.app.AlertDialog) confirm).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
		assertEquals(List.of(), titles(modulo));
		assertEquals(context.getString(R.string.EDITING_FIELD_EMPTY), text(modulo, R.id.list_empty_label));
		Syncone syncone = DatabaseManager.getCurrentSynconeNN(context);
		// Queried by gguid alone, with no eli filter, so null means record mod-app-0006 left the
		// table and was not just flagged.
		assertEquals(null, Syncone.getFirst(syncone.modelForTable("mod_appuntamenti", null, null, "gguid = ?", new String[]{"mod-app-0006"})));
	}

	@Test
	public void columnsGalleryWithCartAndAgenda() throws InterruptedException {
		ModuloFragment colonne = open("mod-form-colonne");
		// The form decides which fragment class the sidebar builds, so the column and gallery
		// modules are checked by class.
		assertTrue(colonne instanceof ModuloAnagraficaColonneFragment);
		RecyclerView grid = colonne.getView().findViewById(R.id.list);
		assertTrue(grid.getLayoutManager() instanceof GridLayoutManager);
		int cell = context.getResources().getDimensionPixelSize(R.dimen.data_colonne_item_size_s_height);
		assertEquals(cell, grid.getLayoutManager().findViewByPosition(0).findViewById(R.id.item_wrapper).getHeight());
		// Caffe in grani, the first product, shows its image.
		assertEquals(View.VISIBLE, grid.getLayoutManager().findViewByPosition(0).findViewById(R.id.immagine).getVisibility());

		ModuloFragment galleria = open("mod-form-galleria");
		assertTrue(galleria instanceof ModuloGalleriaFragment);
		assertTrue(adapter(galleria) instanceof DataListGalleriaAdapter);
		grid = galleria.getView().findViewById(R.id.list);
		View item = grid.getLayoutManager().findViewByPosition(0);
		View wrapper = item.findViewById(R.id.item_wrapper);
		// With the cart the cells are 3/4 as high as wide.
		assertEquals(Math.round(wrapper.getWidth() / 0.75f), wrapper.getHeight());
		Syncone syncone = DatabaseManager.getCurrentSynconeNN(context);
		// Looked up by Syncone and the module's info, so this is the same cart the gallery
		// displays.
		Cart cart = CartManager.get().getCart(syncone, galleria.getModuloInfo());
		cart.addItem(syncone, new Cart.Item("p-0001", null, 2));
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, galleria.getView().findViewById(R.id.cart_badge).getVisibility());
		assertEquals(cart.getBadgeText(), text(galleria, R.id.cart_badge));
		// the badge draws over the module's cart button
		assertTrue(galleria.getView().findViewById(R.id.cart_badge).getZ() > galleria.getView().findViewById(R.id.cart_icon).getZ());
		// Laid out again so the cells read below are the ones rebound after the cart change.
		grid.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 800, 3000);
		// Rows here are named by the nome field and follow the gallery's own order, so the
		// product's position is searched for rather than assumed.
		int caffe = titlesOf(adapter(galleria), "nome").indexOf("Caffe in grani");
		item = grid.getLayoutManager().findViewByPosition(caffe);
		assertEquals("2", ((TextView) item.findViewById(R.id.cart_q)).getText().toString());
		ImageView immagine = item.findViewById(R.id.immagine);
		// caffe.png, through Picasso, which hands its results over in batches 200 ms apart
		waitAdvancing(() -> immagine.getDrawable() != null);
		click(item.findViewById(R.id.cart_remove));
		click(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
		// The confirmed removal takes the product from 2 units to 0.
		assertEquals(0, cart.getItemQuantity("p-0001"), 0);
		// the cell's cart opens the popup with quantities and variants; the module's, over the home, the summary
		click(item.findViewById(R.id.cart));
		assertEquals(CartPopupActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// the summary confirms the cart into a new order, a row per product named after it; saving it empties the cart
		cart.addItem(syncone, new Cart.Item("p-0001", null, 2));
		click(galleria.getView().findViewById(R.id.cart));
		CartSummaryActivity summary = launchNext(home, CartSummaryActivity.class);
		click(summary, R.id.cart_confirm);
		DettaglioActivity order = launchNext(summary, DettaglioActivity.class);
		click(order, R.id.save);
		// The order row is found by article gguid; descrizione comes from the product name and qta
		// from the cart quantity.
		ContentValues riga = Syncone.getFirst(syncone.modelForTable("ordini_righe", null, null, "gguid_articolo = ?", new String[]{"p-0001"}));
		assertEquals("Caffe in grani", riga.getAsString("descrizione"));
		assertEquals(2, riga.getAsDouble("qta"), 0);
		assertTrue(cart.isEmpty());

		ModuloFragment agenda = open("mod-form-agenda");
		assertTrue(agenda instanceof ModuloAgendaFragment);
		DataListAgendaMultiAdapter cards = (DataListAgendaMultiAdapter) adapter(agenda);
		Calendar day = Calendar.getInstance();
		// Noon of the all-day event's day, the card that position 2 shows with the ALL_DAY label
		// below.
		day.set(2026, Calendar.DECEMBER, 16, 12, 0);
		assertEquals(2, cards.getDatePosition(day.getTime()));
		RecyclerView list = agenda.getView().findViewById(R.id.list);
		View card = list.getLayoutManager().findViewByPosition(0);
		assertEquals("Visita Rossi", ((TextView) card.findViewById(R.id.title)).getText().toString());
		// The range is formatted in the test's default locale, which gives the AM/PM form.
		assertEquals("9:30 AM - 10:30 AM", ((TextView) card.findViewById(R.id.time)).getText().toString());
		assertEquals(0xFF008080, ((androidx.cardview.widget.CardView) card.findViewById(R.id.color)).getCardBackgroundColor().getDefaultColor());
		card = list.getLayoutManager().findViewByPosition(2);
		assertEquals(context.getString(R.string.ALL_DAY), ((TextView) card.findViewById(R.id.time)).getText().toString());
		click(agenda.getView().findViewById(R.id.as_list));
		// The exact class is compared rather than instanceof, so a subclass of the list fragment
		// would not pass.
		assertTrue(shown().getClass() == ModuloAnagraficaFragment.class);
	}

	private static List<String> titlesOf(DataListAdapter adapter, String field) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) titles.add(adapter.getDataItem(i).getAsString(field));
		return titles;
	}

	@Test
	public void exportCsvWritesTheVisibleColumnsFormatted() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ModuloFragment modulo = open("mod-form-attivita");
		click(modulo.getView().findViewById(R.id.actions));
		pickMenu(context.getString(R.string.MODULO_EXPORT_CSV));
		// When the permission check started Dexter's activity, launching it lets its callback run;
		// otherwise there is nothing to launch.
		if (shadowOf(home).peekNextStartedActivity() != null) launchNext(home, DexterActivity.class);
		ShadowLooper.idleMainLooper();
		File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).listFiles();
		assertEquals(1, files.length);
		// Module title, any character for the accented letter, then the date and a time with a
		// hyphen between hours and minutes.
		assertTrue(files[0].getName(), files[0].getName().matches("Attivit. \\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d\\.csv"));
		List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
		// Labels as headers; dates, lists and numbers as the user reads them; an empty amount stays blank.
		assertEquals("\"Titolo\",\"Descrizione\",\"Inizio\",\"Fine\",\"Tutto il giorno\",\"Tipo\",\"Area\",\"Importo\"", lines.get(0));
		// Chiamata Bianchi comes first, as in the sorted list; its all-day flag is written as 0
		// and its missing amount as an empty quoted field.
		assertEquals("\"Chiamata Bianchi\",\"Conferma ordine\",\"12/15/26, 3:00 PM\",\"12/15/26, 3:15 PM\",\"0\",\"Chiamata\",\"Sud\",\"\"", lines.get(1));
		// Fiera di Milano has no end, so Fine is empty, and its amount is written as stored,
		// 420.5, not in the EUR format the list uses.
		assertEquals("\"Fiera di Milano\",\"Stand 12\",\"12/16/26, 12:00 AM\",\"\",\"1\",\"Visita\",\"Nord\",\"420.5\"", lines.get(2));
		// One header line plus the four rows the list shows.
		assertEquals(5, lines.size());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
