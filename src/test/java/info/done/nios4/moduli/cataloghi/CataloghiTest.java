/*
 * Runs the catalogue viewer and the screens it opens against the sample database the demo user
 * syncs. openViewer launches CatalogoActivity and waits until the download progress is gone and
 * page 0 is drawn. drawn finds a page view by its position tag, and laidOut gives lists fixed
 * bounds so their rows exist. Taps reach onPDFPageSingleTap and onPDFPageLongPress as a page index
 * plus x and y fractions of a 595 by 842 page. The cart is emptied in login and the looper idled
 * after each test, since both carry over between tests.
 */
package info.done.nios4.moduli.cataloghi;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import info.done.nios4.R;
import info.done.nios4.StandInTestSupport;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.menu.NiosMenuDialog;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.moduli.cart.CartManager;
import info.done.nios4.moduli.cart.CartSummaryActivity;
import info.done.nios4.moduli.cart.CartPopupActivity;
import info.done.nios4.moduli.cataloghi.pdf.PDFPager;
import info.done.nios4.moduli.cataloghi.pdf.PDFPagerAdapter;
import info.done.nios4.moduli.cataloghi.pdf.PDFView;
import info.done.nios4.moduli.common.ModuloFragment;
import info.done.nios4.utils.ui.SearchView;
import info.done.standin.StandInServer;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeFileManager;

import java.io.File;
import java.util.List;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalogues of the sample database, as the demo user meets them. */
@RunWith(RobolectricTestRunner.class)
public class CataloghiTest extends StandInTestSupport {
	private final Context context = RuntimeEnvironment.getApplication();
	private Syncone syncone;

	/** Logs in as the demo user and syncs the sample cloud database. */
	@Before
	public void login() throws Exception {
		setupPicasso();
		syncone = loginDemo(context).syncone(context);
		// The sync runs in the background and the tests need catalogue cat-cat-1, so login waits
		// until its record arrives.
		waitFor(() -> syncone.modelForTable("editorcat_catalogs", "cat-cat-1") != null);
		CartManager.get().getCart(syncone, "articoli").empty(syncone); // the carts outlive a test
	}

	/** ButterKnife takes a tap only after the main looper ran since the last one: leave it ready for the next test. */
	@After
	public void idle() {
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Turns the page record's field value into a file gguid and returns where that file, or its
	 * thumbnail when thumb is set, is kept locally; the carousel test deletes and later checks
	 * these files.
	 */
	private File pageFile(String page, String field, boolean thumb) {
		ContentValues pagina = syncone.modelForTable("editorcat_pages", page);
		return SynconeFileManager.get(context, DatabaseManager.getCurrentDatabaseNN(context)).getFileForGGUID(SynconeFileManager.getFileGGUIDFromCampoValue(pagina.getAsString(field)), thumb);
	}

	/** Opens the viewer on a catalogue of the module, once its pages are downloaded and the first drawn. */
	private CatalogoActivity openViewer(String catalogo) {
		Intent intent = new Intent(context, CatalogoActivity.class).putExtra("catalogo_gguid", catalogo).putExtra("modulo_gguid", "cat-form-cataloghi");
		CatalogoActivity viewer = launch(CatalogoActivity.class, intent);
		// Both conditions are needed: the progress bar goes once the pages are downloaded, but
		// page 0 may still be rendering.
		waitFor(() -> viewer.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE && drawn(viewer, 0));
		return viewer;
	}

	private static boolean drawn(CatalogoActivity viewer, int position) {
		// Page views are tagged with their pager position; null means the page is not
		// instantiated, and an INVISIBLE progressBar1 marks it drawn.
		View page = viewer.findViewById(R.id.pager).findViewWithTag(position);
		return page != null && page.findViewById(R.id.progressBar1).getVisibility() == View.INVISIBLE;
	}

	private static RecyclerView laidOut(RecyclerView list) {
		// Exact 480 by 800 bounds make the list create the row views getChildAt needs; it is
		// called again after each change to the data.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	private static void search(SearchView search, String query) {
		// The query is set and then submitted through the keyboard's search action, as a user
		// would.
		search.setQuery(query);
		search.getTextView().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void pagesDrawerBookmarksAndSearch() {
		CatalogoActivity viewer = openViewer("cat-cat-1");
		PDFPager pager = viewer.findViewById(R.id.pager);
		// In portrait each pager item is one PDF page, so the three-page catalogue gives three
		// items.
		assertEquals(3, pager.getAdapter().getCount());
		// A double tap zooms the page in.
		PDFView page = (PDFView) ((ViewGroup) pager.findViewWithTag(0)).getChildAt(((ViewGroup) pager.findViewWithTag(0)).getChildCount() - 1);
		float fit = page.getScale();
		long t = SystemClock.uptimeMillis();
		// Two tap gestures 100 ms apart at the same point, each a down and an up 20 ms later, make
		// a double tap.
		for (long at : new long[]{t, t + 100}) {
			page.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, 100, 0));
			page.dispatchTouchEvent(MotionEvent.obtain(at, at + 20, MotionEvent.ACTION_UP, 100, 100, 0));
		}
		// The zoom is animated, so the test waits until the scale exceeds the fitted one.
		waitFor(() -> page.getScale() > fit);
		// Resized twice (a rotation), the page fits the last size.
		page.layout(0, 0, 1190, 1684);
		page.layout(0, 0, 595, 842);
		assertEquals(1, page.getScale(), 0.001);

		pager.setCurrentItem(1);
		waitFor(() -> drawn(viewer, 1));

		// The drawer lists the pages with the current one marked; typing filters them; a bookmark is toggled and kept.
		viewer.findViewById(R.id.list_icon).performClick();
		RecyclerView pages = laidOut(viewer.findViewById(R.id.list));
		assertEquals(3, pages.getAdapter().getItemCount());
		assertEquals(View.VISIBLE, pages.getChildAt(1).findViewById(R.id.current).getVisibility());
		((SearchView) viewer.findViewById(R.id.list_search)).getTextView().setText("novita");
		laidOut(pages);
		assertEquals(1, pages.getAdapter().getItemCount());
		pages.getChildAt(0).findViewById(R.id.bookmark).performClick();
		// The viewer is paused before the bookmarks screen opens, as it would be when another
		// activity starts over it.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(viewer);
		ShadowLooper.idleMainLooper(); // ButterKnife's clicks wait for the looper between two taps

		// The bookmarks screen lists the catalogue and its two bookmarked pages; a tap goes back to that page.
		viewer.findViewById(R.id.bookmarks).performClick();
		// Kept so the result can be routed back to the viewer through receiveResult below.
		Intent next = shadowOf(viewer).getNextStartedActivityForResult().intent;
		CatalogoBookmarksActivity bookmarks = launch(CatalogoBookmarksActivity.class, next);
		shadowOf(bookmarks).setCallingActivity(viewer.getComponentName());
		RecyclerView grid = laidOut(bookmarks.findViewById(R.id.list));
		assertEquals(3, grid.getAdapter().getItemCount());
		// Row 1 is the first bookmarked page, after the catalogue's own row; its thumb returns
		// that page's gguid.
		grid.getChildAt(1).findViewById(R.id.thumb).performClick();
		assertEquals("cat-page-1-1", shadowOf(bookmarks).getResultIntent().getStringExtra("pagina_gguid"));
		shadowOf(viewer).receiveResult(next, android.app.Activity.RESULT_OK, shadowOf(bookmarks).getResultIntent());
		// Page cat-page-1-1 is pager item 0, so the result turns the viewer back to the first
		// page.
		assertEquals(0, pager.getCurrentItem());

		// Searching pages from the catalogue (no tabs there), then the module's articles through the actions.
		ShadowLooper.idleMainLooper();
		viewer.findViewById(R.id.search).performClick();
		CatalogoSearchActivity searchPages = launch(CatalogoSearchActivity.class, shadowOf(viewer).getNextStartedActivityForResult().intent);
		assertEquals(View.GONE, searchPages.findViewById(R.id.search_type_wrapper).getVisibility());
		search(searchPages.findViewById(R.id.search), "lampade");
		assertEquals(2, laidOut(searchPages.findViewById(R.id.list)).getAdapter().getItemCount());
		// Built for the module instead of from the viewer, so the tabs exist and search_actions
		// selects the search over the catalogues' actions.
		CatalogoSearchActivity searchActions = launch(CatalogoSearchActivity.class, CatalogoSearchActivity.buildIntentFilterModulo(context, "cat-form-cataloghi"));
		ShadowLooper.idleMainLooper();
		searchActions.findViewById(R.id.search_actions).performClick();
		search(searchActions.findViewById(R.id.search), "Sedia");
		RecyclerView results = laidOut(searchActions.findViewById(R.id.list));
		assertEquals(2, results.getAdapter().getItemCount());
		// Row 1 shows its count with the plural string for 2, exactly as the resources format it.
		assertEquals(context.getResources().getQuantityString(R.plurals.TOT_ITEMS_FOUND_d, 2, 2), ((TextView) results.getChildAt(1).findViewById(R.id.results)).getText().toString());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeShowsDoublePages() {
		CatalogoActivity viewer = openViewer("cat-cat-1");
		PDFPager pager = viewer.findViewById(R.id.pager);
		// In landscape the cover stands alone and the following pages pair up: three pages give
		// items {0} and {1, 2}, so 2 items.
		assertEquals(2, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		assertArrayEquals(new int[]{1, 2}, pager.getCurrentPDFPages());
	}

	@Test
	public void recreatedViewerKeepsTheTurnedPage() {
		// Opening on cat-page-1-2 puts the pager on item 1, its position in portrait.
		Intent intent = new Intent(context, CatalogoActivity.class).putExtra("catalogo_gguid", "cat-cat-1").putExtra("pagina_gguid", "cat-page-1-2");
		ActivityController<CatalogoActivity> controller = Robolectric.buildActivity(CatalogoActivity.class, intent).setup();
		assertEquals(1, controller.get().<PDFPager>findViewById(R.id.pager).getCurrentItem());
		controller.get().<PDFPager>findViewById(R.id.pager).setCurrentItem(2);
		// The recreated activity restores item 2, the page turned before recreation, not the page
		// named in the intent.
		assertEquals(2, controller.recreate().get().<PDFPager>findViewById(R.id.pager).getCurrentItem());
		controller.pause().stop().destroy();
	}

	/** A page swiped away after its file was found, before its posted load ran, is just not loaded. */
	@Test
	public void pageRemovedBeforeItsLoad() throws Exception {
		PDFPager pager = openViewer("cat-cat-1").findViewById(R.id.pager);
		PDFPagerAdapter adapter = (PDFPagerAdapter) pager.getAdapter();
		// The view at position 2 is removed first, so instantiateItem builds a fresh page whose
		// load has not run yet.
		adapter.destroyItem(pager, 2, pager.findViewWithTag(2));
		Object page = adapter.instantiateItem(pager, 2);
		// Gives the page's timer time to find the downloaded file and post its load to the main
		// looper.
		Thread.sleep(300); // the page's timer finds the file at once and posts the load
		adapter.destroyItem(pager, 2, page);
		// Running the posted load for a page already destroyed must not throw; finishing without
		// an error is the whole check.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void eachActionTypeOnTap() {
		CatalogoActivity viewer = openViewer("cat-cat-1");
		PDFPager pager = viewer.findViewById(R.id.pager);
		// 1: go to page 3
		viewer.onPDFPageSingleTap(0, 160 / 595f, 140 / 842f);
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(0);
		// 2: the note
		viewer.onPDFPageSingleTap(0, 400 / 595f, 140 / 842f);
		ShadowLooper.idleMainLooper();
		assertEquals("Nuova collezione primavera", message(ShadowDialog.getLatestDialog()));
		// 3: the submenu
		viewer.onPDFPageSingleTap(0, 160 / 595f, 290 / 842f);
		ShadowLooper.idleMainLooper();
		// The submenu opens as a NiosMenuDialog, the first fragment in the viewer's fragment
		// manager.
		assertTrue(viewer.getSupportFragmentManager().getFragments().get(0) instanceof NiosMenuDialog);
		// 4: the link
		viewer.onPDFPageSingleTap(0, 400 / 595f, 290 / 842f);
		assertEquals("https://example.com", shadowOf(viewer).getNextStartedActivity().getDataString());
		// 5: the script shows its warning
		viewer.onPDFPageSingleTap(0, 160 / 595f, 440 / 842f);
		// The script's toast comes through posted and delayed UI tasks, so each poll runs them
		// before checking the text.
		waitFor(() -> {
			ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
			return "Offerta valida fino a fine mese".equals(ShadowToast.getTextOfLatestToast());
		});

		pager.setCurrentItem(1);
		waitFor(() -> drawn(viewer, 1));
		// 6: the article; 7: into the cart, and the badge follows; 8: the cart popup
		viewer.onPDFPageSingleTap(1, 160 / 595f, 140 / 842f);
		Intent article = shadowOf(viewer).getNextStartedActivity();
		// The article action opens the record editor on the article's gguid.
		assertEquals("cat-art-2", article.getStringExtra("gguid"));
		viewer.onPDFPageSingleTap(1, 400 / 595f, 140 / 842f);
		ShadowLooper.idleMainLooper();
		// One tap on the cart hotspot adds one unit of cat-art-1, and the badge counts one item.
		assertEquals(1, CartManager.get().getCart(syncone, "articoli").getItemQuantity("cat-art-1"), 0);
		assertEquals("1", ((TextView) viewer.findViewById(R.id.cart_badge)).getText().toString());
		viewer.onPDFPageSingleTap(1, 160 / 595f, 290 / 842f);
		assertEquals(CartPopupActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
		// "Add all" puts every cart hotspot of the page in the cart; the cart button opens the summary.
		viewer.findViewById(R.id.cart_add_all).performClick();
		ShadowLooper.idleMainLooper();
		// Add all runs each cart hotspot of page 1 once: cat-art-1 goes from 1 to 2 and cat-art-2
		// from 0 to 1.
		assertEquals(2, CartManager.get().getCart(syncone, "articoli").getItemQuantity("cat-art-1"), 0);
		assertEquals(1, CartManager.get().getCart(syncone, "articoli").getItemQuantity("cat-art-2"), 0);
		viewer.findViewById(R.id.cart).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(CartSummaryActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void longPressMenusAndScriptHighlights() {
		CatalogoActivity viewer = openViewer("cat-cat-1");
		ViewGroup wrapper = viewer.findViewById(R.id.pager_wrapper);
		List<View> highlights = new java.util.ArrayList<>();
		// Collects every ImageView added to the pager wrapper, where the script's highlights are
		// placed.
		wrapper.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override public void onChildViewAdded(View parent, View child) { if (child instanceof ImageView) highlights.add(child); }
			@Override public void onChildViewRemoved(View parent, View child) { }
		});
		// Off the hotspots, the catalogue's script highlights a circle and an area.
		viewer.onPDFPageLongPress(0, 0.9f, 0.95f);
		// The highlights arrive asynchronously, one ImageView for the circle and one for the area.
		waitFor(() -> highlights.size() == 2);

		PDFPager pager = viewer.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		waitFor(() -> drawn(viewer, 1));
		// On a hotspot, its long-press menu runs the chosen script.
		viewer.onPDFPageLongPress(1, 400 / 595f, 140 / 842f);
		ShadowLooper.idleMainLooper();
		NiosMenuDialog menu = (NiosMenuDialog) viewer.getSupportFragmentManager().getFragments().get(0);
		// Takes the menu's list by android.R.id.list when the dialog has one; otherwise find
		// searches the dialog's decor view for a ListView.
		ListView items = (ListView) menu.getDialog().findViewById(android.R.id.list) != null ? menu.getDialog().findViewById(android.R.id.list) : find(menu.getDialog().getWindow().getDecorView(), ListView.class);
		assertEquals(1, items.getAdapter().getCount());
		items.performItemClick(null, 0, 0);
		waitFor(() -> {
			ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
			return "Disponibile in tre colori".equals(ShadowToast.getTextOfLatestToast());
		});
	}

	@Test
	public void sharesAPageOrTheWholeCatalogueMerged() throws Exception {
		CatalogoActivity viewer = openViewer("cat-cat-1");
		viewer.findViewById(R.id.share).performClick();
		// Share opens a popup with two entries: 0 shares the whole catalogue merged, 1 the current
		// page.
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(2, menu.getAdapter().getCount());
		menu.performItemClick(null, 1, 1);
		// The started activity is a chooser, and the send intent inside its EXTRA_INTENT carries
		// the PDF type.
		Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", send.getType());

		ShadowLooper.idleMainLooper();
		viewer.findViewById(R.id.share).performClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
		// Merging runs in the background, so the test waits until the share activity is started.
		waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
		// The merged file is named after the catalogue title, Primavera, in the external cache
		// when there is one, otherwise in the internal cache.
		File merged = new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir(), "Primavera");
		// PdfBox loads the merged file to count one page per catalogue page; try-with-resources
		// closes the document.
		try (PDDocument document = PDDocument.load(merged)) {
			assertEquals(3, document.getNumberOfPages());
		}
	}

	@Test
	public void cartPopupSummaryAndDocument() {
		CatalogoActivity viewer = openViewer("cat-cat-1");
		PDFPager pager = viewer.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		waitFor(() -> drawn(viewer, 1));
		// On page 1 this point is the cart-popup hotspot, and the popup is launched from the
		// intent the viewer started.
		viewer.onPDFPageSingleTap(1, 160 / 595f, 290 / 842f);
		CartPopupActivity popup = launch(CartPopupActivity.class, shadowOf(viewer).getNextStartedActivity());

		// The active variants of the chair by size, with their own quantities; the gallery has the cover and one more image.
		assertEquals(2, popup.<RecyclerView>findViewById(R.id.image_gallery_thumbs).getAdapter().getItemCount());
		// A thumbnail tapped: its image arrives though the gallery rebinds the thumbnails meanwhile.
		popup.loadImage(1);
		laidOut(popup.findViewById(R.id.image_gallery_thumbs));
		System.gc();
		waitFor(() -> popup.findViewById(R.id.image_progress).getVisibility() == View.GONE);
		RecyclerView variants = laidOut(popup.findViewById(R.id.list));
		assertEquals(1, variants.getAdapter().getItemCount());
		variants.getChildAt(0).findViewById(R.id.cart_add).performClick();
		// Laid out again after the first add so the row read is the rebound one; two adds give 2.
		laidOut(variants).getChildAt(0).findViewById(R.id.cart_add).performClick();
		popup.<Spinner>findViewById(R.id.list_filter).setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals(2, laidOut(variants).getAdapter().getItemCount());
		variants.getChildAt(1).findViewById(R.id.cart_add).performClick();
		// Units 2 + 1 = 3 over cat-art-1, and the badge counts two rows, one per variant.
		ShadowLooper.idleMainLooper();
		assertEquals(3, CartManager.get().getCart(syncone, "articoli").getItemQuantity("cat-art-1"), 0);
		assertEquals("2", ((TextView) viewer.findViewById(R.id.cart_badge)).getText().toString());
		// A free quantity for the blue one; the article opens in the record editor.
		laidOut(variants).getChildAt(1).findViewById(R.id.cart).performClick();
		EditText q = ShadowDialog.getLatestDialog().findViewById(R.id.q);
		q.setText("5");
		// The done action sets the blue variant to 5, replacing its 1: 2 + 5 = 7.
		q.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(7, CartManager.get().getCart(syncone, "articoli").getItemQuantity("cat-art-1"), 0);
		popup.findViewById(R.id.button_dettaglio).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("cat-art-1", shadowOf(popup).getNextStartedActivity().getStringExtra("gguid"));

		// The summary confirms the cart into a new order with a row per variant; saving it empties the cart.
		popup.findViewById(R.id.button_cart).performClick();
		CartSummaryActivity summary = launch(CartSummaryActivity.class, shadowOf(popup).getNextStartedActivity());
		assertEquals(2, summary.<RecyclerView>findViewById(R.id.list).getAdapter().getItemCount());
		summary.findViewById(R.id.cart_confirm).performClick();
		// Confirming starts the record editor on a new order; saving it writes the order and its
		// rows.
		DettaglioActivity order = launch(DettaglioActivity.class, shadowOf(summary).getNextStartedActivity());
		order.findViewById(R.id.save).performClick();
		ShadowLooper.idleMainLooper();
		ContentValues ordine = Syncone.getFirst(syncone.modelForTable("ordini", null, null, "eli = 0", null));
		// Rows are matched to the order through gguidp, the order read above with eli = 0.
		List<ContentValues> righe = syncone.modelForTable("ordini_righe", null, null, "gguidp = ?", new String[]{ordine.getAsString("gguid")});
		assertEquals(2, righe.size());
		for (ContentValues riga : righe) {
			assertEquals("cat-art-1", riga.getAsString("gguid_articolo"));
			// Sedia rossa S keeps the 2 units added by taps; the other row holds the 5 typed in
			// the dialog.
			assertEquals(riga.getAsString("variante").equals("Sedia rossa S") ? 2 : 5, riga.getAsDouble("qta"), 0);
		}
		assertTrue(CartManager.get().getCart(syncone, "articoli").isEmpty());
	}

	@Test
	public void carouselOpensTheViewerWhichDownloadsAndResumes() throws Exception {
		// Deleting every page file and thumbnail of the catalogue makes the viewer download them
		// again.
		for (int p = 1; p <= 3; p++) {
			pageFile("cat-page-1-" + p, "filepage", false).delete();
			pageFile("cat-page-1-" + p, "imagepage", true).delete();
		}
		// A bare AppCompatActivity hosts the module fragment, which showModulo builds from the
		// module's form record.
		AppCompatActivity host = launch(AppCompatActivity.class, new Intent(context, AppCompatActivity.class));
		ModuloFragment fragment = showModulo(host, syncone.modelForTable("so_forms", "cat-form-cataloghi"), false);
		RecyclerView list = fragment.getView().findViewById(R.id.list);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// The carousel lists two catalogues; its title shows Primavera, the catalogue the first
		// row opens.
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals("Primavera", ((TextView) fragment.getView().findViewById(R.id.list_title)).getText().toString());
		list.getChildAt(0).performClick();
		Intent viewer = shadowOf(host).getNextStartedActivity();
		assertEquals("cat-cat-1", viewer.getStringExtra("catalogo_gguid"));

		// With the server away the download stops and the page shows the error; back in front, the viewer fetches the pages.
		server.stop();
		ActivityController<CatalogoActivity> controller = Robolectric.buildActivity(CatalogoActivity.class, viewer).setup();
		// With the server stopped, page 0 shows its error view and the progress bar is hidden
		// rather than left spinning.
		waitFor(() -> controller.get().findViewById(R.id.pager).findViewWithTag(0).findViewById(R.id.error1_text) != null);
		assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.progress_bar).getVisibility());
		// Started again on the same port and folder, and stored back in the shared field.
		server = StandInServer.start(18089, new File("target/standin-test"));
		// Cycling pause, stop, start and resume brings the viewer back to the front, which makes
		// it fetch the missing pages.
		controller.pause().stop().start().resume();
		// Waits for the last page's thumbnail, then checks that a full page file was fetched too.
		waitFor(() -> pageFile("cat-page-1-3", "imagepage", true).exists());
		assertTrue(pageFile("cat-page-1-2", "filepage", false).exists());
		controller.pause().stop().destroy();
	}
}
