/*
 * Builds a fresh local database for each test and creates the catalogue and article tables in it
 * by SQL. It then registers a cart-enabled module over articoli and one catalogue page with a
 * single hotspot on article x1. The tests change carts through CartManager, the catalogue action
 * performer, the cart popup and the summary. They check both the stored quantities and the badges
 * and lists that show them. Carts are fetched by Syncone and table name, so each randomly named
 * database starts with empty carts.
 */
package info.done.nios4.moduli.cart;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.moduli.cataloghi.CatalogoActivity;
import info.done.nios4.moduli.cataloghi.actions.CatalogoActionsPerformer;
import info.done.nios4.moduli.common.DataListItem;
import info.done.syncone.Syncone;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static info.done.nios4.StandInTestSupport.cv;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cart as the catalogue, the cart popup and the summary change it. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private Syncone syncone;

	/** A local database with a catalogue module (cart on "articoli") and one add-to-cart hotspot. */
	@Before
	public void setUp() {
		Database database = new Database();
		database.name = "cart_" + UUID.randomUUID().toString().replace("-", ""); // carts are kept per database
		DatabaseManager.addDatabaseLocal(context, database);
		DatabaseManager.setCurrentDatabase(context, database.name);
		syncone = DatabaseManager.getCurrentSynconeNN(context);
		// Columns shared by every table created below, among them the record gguid, the parent
		// gguidp, and eli and arc defaulting to 0.
		String std = "gguid TEXT, tid INTEGER DEFAULT 0, ut TEXT, uta TEXT, eli INTEGER DEFAULT 0, arc INTEGER DEFAULT 0, gguidp TEXT, tap TEXT, ind INTEGER DEFAULT 0";
		syncone.getSQLiteDatabase().execSQL("CREATE TABLE editorcat_catalogs (" + std + ", name TEXT, coverpage TEXT, gguidsection TEXT, displayable INTEGER, gguidscriptlongpress TEXT, gguidscriptqta TEXT)");
		syncone.getSQLiteDatabase().execSQL("CREATE TABLE editorcat_pages (" + std + ", displayable INTEGER, filepage TEXT, imagepage TEXT, numberpage TEXT, tagpage TEXT, widthpage REAL, heightpage REAL)");
		syncone.getSQLiteDatabase().execSQL("CREATE TABLE editorcat_actions (" + std + ", displayable INTEGER, type INTEGER, originx REAL, originy REAL, width REAL, height REAL, param TEXT)");
		syncone.getSQLiteDatabase().execSQL("CREATE TABLE articoli (" + std + ", name TEXT)");
		// The list layout takes the title from the name column, which is how the summary shows
		// Bolt for x2.
		syncone.updateRecords("so_tables", Arrays.asList(cv("tablename", "articoli", "displayable", 1, "param", "{\"list_layout\":{\"title\":\"[name]\"}}")));
		// Form m1 over articoli with oo_cart set; it names no document table, which the first half
		// of the confirmation test relies on.
		syncone.updateRecords("so_forms", Arrays.asList(cv("gguid", "m1", "tablename", "articoli", "formtype", 10, "displayable", 1, "param", "{\"oo_cart\":true}")));
		// gguidsection ties the catalogue to module m1, the modulo_gguid the viewer is opened
		// with.
		syncone.updateRecords("editorcat_catalogs", Arrays.asList(cv("gguid", "c1", "name", "Catalogue", "gguidsection", "m1", "displayable", 1)));
		syncone.updateRecords("editorcat_pages", Arrays.asList(cv("gguid", "p1", "gguidp", "c1", "displayable", 1, "numberpage", "1", "widthpage", 595, "heightpage", 842)));
		// Hotspot a1 of page p1: action type 7 over the 50 by 50 square at 10,10, its param naming
		// the table and record x1.
		syncone.updateRecords("editorcat_actions", Arrays.asList(cv("gguid", "a1", "gguidp", "p1", "displayable", 1, "type", 7, "originx", 10, "originy", 10, "width", 50, "height", 50, "param", "{\"tablename\":\"articoli\",\"gguidrecord\":\"x1\"}")));
		syncone.updateRecords("articoli", Arrays.asList(cv("gguid", "x1", "name", "Screw"), cv("gguid", "x2", "name", "Bolt")));
	}

	@Test
	public void hotspotAddsToTheCartAndTheBadgeFollows() {
		// Opened on catalogue c1 of module m1; with the cart still empty, the badge starts
		// invisible.
		CatalogoActivity activity = Robolectric.buildActivity(CatalogoActivity.class, new android.content.Intent(context, CatalogoActivity.class)
				.putExtra("catalogo_gguid", "c1").putExtra("modulo_gguid", "m1")).setup().get();
		TextView badge = activity.findViewById(R.id.cart_badge);
		assertEquals(View.INVISIBLE, badge.getVisibility());

		ContentValues action = syncone.modelForTable("editorcat_actions", "a1");
		// Each run of the hotspot adds one unit of x1, so two runs make quantity 2.
		CatalogoActionsPerformer.perform(activity, action, null);
		CatalogoActionsPerformer.perform(activity, action, null);
		ShadowLooper.idleMainLooper();

		assertEquals(2, CartManager.get().getCart(syncone, "articoli").getItemQuantity("x1"), 0);
		assertEquals(View.VISIBLE, badge.getVisibility());
		// The badge counts items, not units: two units of the single item x1 show 1.
		assertEquals("1", badge.getText().toString());
	}

	@Test
	public void popupSetsQuantitiesAndSummaryEmptiesTheCart() {
		Cart cart = CartManager.get().getCart(syncone, "articoli");
		cart.setItem(syncone, new Cart.Item("x2", null, 3));
		ContentValues modulo = syncone.modelForTable("so_forms", "m1");
		ContentValues table = Syncone.getFirst(syncone.modelForTable("so_tables", null, null, "tablename = ?", new String[]{"articoli"}));
		// The popup is built for article x1 while x2 already holds 3 units in the same cart.
		DataListItem item = CartPopupActivity.buildItem(context, syncone, modulo, table, syncone.modelForTable("articoli", "x1"));
		CartPopupActivity popup = Robolectric.buildActivity(CartPopupActivity.class, CartPopupActivity.buildIntent(context, "articoli", "m1", item, true, null)).setup().get();

		// Add, add, remove: 0 + 1 + 1 - 1 = 1 unit of x1.
		popup.findViewById(R.id.cart_add).performClick();
		popup.findViewById(R.id.cart_add).performClick();
		popup.findViewById(R.id.cart_remove).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, cart.getItemQuantity("x1"), 0);
		assertEquals("1", ((TextView) popup.findViewById(R.id.cart_q_button)).getText().toString());

		CartSummaryActivity summary = Robolectric.buildActivity(CartSummaryActivity.class, new android.content.Intent(context, CartSummaryActivity.class)
				.putExtra("tablename", "articoli").putExtra("modulo_gguid", "m1")).setup().get();
		RecyclerView list = summary.findViewById(R.id.list);
		list.measure(0, 0);
		// measure(0, 0) passes unspecified specs; this layout gives the list the bounds it needs
		// to create rows.
		list.layout(0, 0, 480, 800);
		// Both cart items are listed, x2 with 3 units and x1 with 1, so the badge below reads 2.
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals("Bolt", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
		assertEquals("3", ((TextView) list.getChildAt(0).findViewById(R.id.value)).getText().toString());
		assertEquals("2", ((TextView) summary.findViewById(R.id.cart_badge)).getText().toString());

		summary.findViewById(R.id.cart_delete).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(cart.isEmpty());
		assertEquals(View.VISIBLE, summary.findViewById(R.id.list_empty).getVisibility());
		// The popup opened earlier is still alive and follows the emptied cart, its button
		// dropping to 0.
		assertEquals("0", ((TextView) popup.findViewById(R.id.cart_q_button)).getText().toString());
	}

	@Test
	public void variantsAreRowsOfTheirItem() {
		Cart cart = CartManager.get().getCart(syncone, "articoli");
		cart.setItem(syncone, new Cart.Item("x1", "red", 2));
		cart.addItem(syncone, new Cart.Item("x1", "blue", 1));
		// Id and variant match without regard to case, so this unit lands on the red row: 2 + 1 =
		// 3.
		cart.addItem(syncone, new Cart.Item("X1", "RED", 1));
		assertEquals(3, cart.getItemQuantity("x1", "red"), 0);
		// Without a variant, the quantity sums every row of the item: 3 red + 1 blue = 4.
		assertEquals(4, cart.getItemQuantity("x1"), 0);
		assertEquals(1, cart.getItemIndex("x1", "blue"));
		// A null variant is looked up as a row of its own, and no row was added without one.
		assertEquals(-1, cart.getItemIndex("x1", null));

		// Setting a row's quantity to 0 drops that row, leaving only blue.
		cart.setItem(syncone, new Cart.Item("x1", "red", 0));
		assertEquals(1, cart.getItems().size());
		cart.removeItem(syncone, "x1");
		assertTrue(cart.isEmpty());
	}

	@Test
	public void confirmRunsTheDocumentScriptOrNeedsTheDocumentTables() {
		CartManager.get().getCart(syncone, "articoli").setItem(syncone, new Cart.Item("x1", null, 2));
		android.content.Intent intent = new android.content.Intent(context, CartSummaryActivity.class).putExtra("tablename", "articoli").putExtra("modulo_gguid", "m1");
		// Without document tables the confirmation stops at an error.
		CartSummaryActivity summary = Robolectric.buildActivity(CartSummaryActivity.class, intent).setup().get();
		summary.findViewById(R.id.cart_confirm).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(context.getString(R.string.GENERIC_ERROR), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(summary).getNextStartedActivity());

		// With a document script, the new document is left to it.
		String body = android.util.Base64.encodeToString("{\"BODY\":\"dataview.setvalue('note', 'cart')\"}".getBytes(), android.util.Base64.NO_WRAP);
		syncone.updateRecords("so_scriptslua", Arrays.asList(cv("gguid", "s1", "scriptname", "Documento", "scriptbody", body)));
		// Same gguid m1, so this rewrites the form, now naming ordini as the document table and s1
		// as its script.
		syncone.updateRecords("so_forms", Arrays.asList(cv("gguid", "m1", "tablename", "articoli", "formtype", 10, "displayable", 1, "param", "{\"oo_cart\":true,\"oo_tabledocument\":\"ordini\",\"oo_scriptdocument\":\"s1\"}")));
		summary = Robolectric.buildActivity(CartSummaryActivity.class, intent).setup().get();
		summary.findViewById(R.id.cart_confirm).performClick();
		ShadowLooper.idleMainLooper(); // ButterKnife takes the next tap only after the looper ran
		android.content.Intent document = shadowOf(summary).getNextStartedActivity();
		assertEquals("ordini", document.getStringExtra("tablename"));
		// The document intent carries the BODY text, decoded from the stored script record.
		assertEquals("dataview.setvalue('note', 'cart')", document.getStringExtra("cart_script"));
	}
}
