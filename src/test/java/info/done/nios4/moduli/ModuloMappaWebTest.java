package info.done.nios4.moduli;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import info.done.nios4.R;
import info.done.nios4.StandInTestSupport;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.moduli.common.ModuloFragment;
import info.done.nios4.moduli.html.NiosHtmlPopupActivity;
import info.done.nios4.moduli.html.NiosHtmlWebView;
import info.done.nios4.script.ScriptLibrary;
import info.done.syncone.Syncone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map module, the web-view modules, their pages' actions and the HTML popup of scripts, on the sample database. */
@RunWith(RobolectricTestRunner.class)
public class ModuloMappaWebTest extends StandInTestSupport {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set in setUp; shown, open and nextStarted all read from it.
	 */
	private HomeActivity home;

	/** The demo user logs in, the sample database arrives by sync, the home opens. */
	@Before
	public void setUp() {
		setupPicasso();
		loginDemoSynced(context);
		home = launchHome();
	}

	private Fragment shown() {
		// The sidebar's module change is posted, so the looper is idled before the container's
		// fragment is looked up.
		ShadowLooper.idleMainLooper();
		return home.getSupportFragmentManager().findFragmentById(R.id.modulo_container);
	}

	private ModuloFragment open(String gguid) {
		home.getSidebarFragment().selectModulo(gguid, false, 0);
		return (ModuloFragment) shown();
	}

	private static List<String> labels(ListView list) {
		List<String> labels = new ArrayList<>();
		// Each row is built through the adapter with no view to reuse, and its first text is
		// taken, so labels can be checked without a laid-out list.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			labels.add(firstText(list.getAdapter().getView(i, null, list)));
		}
		return labels;
	}

	private static void pick(ListView list, String label) {
		int i = labels(list).indexOf(label);
		// Fails with the labels that were found when the wanted one is missing; otherwise it
		// clicks by the row's position.
		assertTrue(label + " not in " + labels(list), i >= 0);
		list.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
	}

	private ListView popupMenu() {
		// The latest popup window is the menu just opened, and its content is the ListView of its
		// items.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return (ListView) popup.getContentView();
	}

	private Intent nextStarted() {
		return shadowOf(home).getNextStartedActivity();
	}

	private static String page(NiosHtmlWebView webView) {
		// The page is loaded asynchronously, so this waits until some data has been loaded and
		// returns it.
		waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
		return shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	/** Taps the page's link that has this text, as the web view passes it to its client. */
	private static void tap(NiosHtmlWebView webView, String text) {
		// The text is joined into the pattern as it stands, so it is matched as a regex. It must
		// directly follow the href's closing quote and end at a "<".
		Matcher m = Pattern.compile("href=\"(nios://[^\"]+)\">" + text + "<").matcher(page(webView));
		assertTrue(text, m.find());
		Uri url = Uri.parse(m.group(1));
		// The request reports a main-frame GET with a gesture and no redirect, as a user's tap
		// would, then the looper is idled for the action to run.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
			@Override public Uri getUrl() { return url; }
			@Override public boolean isForMainFrame() { return true; }
			@Override public boolean isRedirect() { return false; }
			@Override public boolean hasGesture() { return true; }
			@Override public String getMethod() { return "GET"; }
			@Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		});
		ShadowLooper.idleMainLooper();
	}

	private static void assertEditing(Intent intent, String gguid) {
		assertEquals(DettaglioActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("clienti", intent.getStringExtra("tablename"));
		assertEquals(gguid, intent.getStringExtra("gguid"));
	}

	@Test
	public void mapShowsTheRecordsWithAPositionColouredByTheirList() {
		ModuloFragment fragment = open("map-form-mappa");
		assertTrue(fragment instanceof ModuloMappaFragment);
		// A one-slot array lets the async callback hand the map out.
		GoogleMap[] map = {null};
		((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		ShadowLooper.idleMainLooper();

		// Rossi (Milan, Retail: green) and Bianchi (Rome, Wholesale: yellow); the camera fits both.
		List<Marker> markers = map[0].getMarkers();
		assertEquals(2, markers.size());
		assertEquals("Rossi srl", markers.get(0).getTitle());
		// Hues are compared within 0.5; the first marker's list colour gives 120 and the second's
		// gives 60.
		assertEquals(120, markers.get(0).getHue(), 0.5);
		assertEquals("Bianchi spa", markers.get(1).getTitle());
		assertEquals(60, markers.get(1).getHue(), 0.5);
		assertTrue(map[0].getCameraBounds().contains(markers.get(0).getPosition()) && map[0].getCameraBounds().contains(markers.get(1).getPosition()));

		// An info-window tap opens that record for editing; the new-insertion button then opens
		// the same editor with no gguid.
		map[0].performInfoWindowClick(markers.get(0));
		assertEditing(nextStarted(), "c-0001");
		click(fragment.getView().findViewById(R.id.new_insertion));
		Intent nuovo = nextStarted();
		assertEquals(DettaglioActivity.class.getName(), nuovo.getComponent().getClassName());
		assertEquals(null, nuovo.getStringExtra("gguid"));

		click(fragment.getView().findViewById(R.id.actions));
		// The first action in the module's menu is the CSV export.
		assertEquals(context.getString(R.string.MODULO_EXPORT_CSV), labels(popupMenu()).get(0));

		// The trash holds Verdi, who has no position.
		click(fragment.getView().findViewById(R.id.archives));
		// The trash holds only a record with no position, so switching to it leaves the map empty.
		pick(popupMenu(), context.getString(R.string.MODULO_CESTINO));
		assertEquals(0, map[0].getMarkers().size());

		// as_list swaps the map for the list module in the same container.
		click(fragment.getView().findViewById(R.id.as_list));
		assertTrue(shown() instanceof ModuloAnagraficaFragment);
	}

	@Test
	public void webViewsShowEachSource() {
		NiosHtmlWebView link = open("map-form-web-link").getView().findViewById(R.id.web_view);
		// The link module loads its URL directly instead of loading data.
		assertEquals("https://www.example.com/", shadowOf(link).getLastLoadedUrl());

		// Inline HTML: the record's fields and its photo, downloaded, are compiled in.
		NiosHtmlWebView html = open("map-form-web-html").getView().findViewById(R.id.web_view);
		String page = page(html);
		assertTrue(page, page.contains("Ragione sociale: Rossi srl</p>") && page.contains("Ordini: 42</p>"));
		// The photo is downloaded and shown through a file: URL, whose path must exist on disk.
		Matcher img = Pattern.compile("class=\"image-fit\" src=\"(file:[^\"]+)\"").matcher(page);
		assertTrue(page, img.find());
		assertTrue(new java.io.File(Uri.parse(img.group(1)).getPath()).exists());

		NiosHtmlWebView script = open("map-form-web-script").getView().findViewById(R.id.web_view);
		assertTrue(page(script).contains("<li>Bianchi spa</li><li>Rossi srl</li>"));

		// The demo user (id 1) gets the page kept for them.
		NiosHtmlWebView record = open("map-form-web-record").getView().findViewById(R.id.web_view);
		assertTrue(page(record).contains("Benvenuto Demo"));
	}

	@Test
	public void pageActionsRunTheirJobs() {
		ModuloFragment fragment = open("map-form-web-html");
		NiosHtmlWebView webView = fragment.getView().findViewById(R.id.web_view);

		tap(webView, "Nota");
		assertEquals("Cliente dal 2020", message(ShadowDialog.getLatestDialog()));

		tap(webView, "Menu");
		// The menu is a DialogFragment, the only child of the module fragment. Picking "Altro"
		// replaces the rows of the same ListView, which then holds "Apri Bianchi".
		DialogFragment menu = (DialogFragment) fragment.getChildFragmentManager().getFragments().get(0);
		ListView list = find(menu.getDialog().getWindow().getDecorView(), ListView.class);
		assertEquals(List.of("Sito", "Altro"), labels(list));
		pick(list, "Altro");
		pick(list, "Apri Bianchi");
		assertEditing(nextStarted(), "c-0002");

		tap(webView, "Sito");
		Intent web = nextStarted();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The link's address is passed on as given, http and without a trailing slash.
		assertEquals("http://www.example.com", web.getDataString());

		tap(webView, "Apri scheda");
		assertEditing(nextStarted(), "c-0001");

		// This link switches the container back to the map module.
		tap(webView, "Mappa");
		assertTrue(shown() instanceof ModuloMappaFragment);
	}

	@Test
	public void scriptShowsAPageRefreshesAndClosesItThenGoesOn() {
		// The script's param starts empty; the script writes "chiusa" into it once the popup is
		// closed.
		ScriptLibrary.setParam("map-pres", org.luaj.vm2.LuaValue.valueOf(""));
		NiosHtmlWebView webView = open("map-form-web-html").getView().findViewById(R.id.web_view);
		tap(webView, "Presentazione");
		Intent[] started = {null};
		// The script starts the popup activity asynchronously. Its intent is caught here and the
		// activity is built by hand from it.
		waitFor(() -> (started[0] = nextStarted()) != null);
		ActivityController<NiosHtmlPopupActivity> controller = Robolectric.buildActivity(NiosHtmlPopupActivity.class, started[0]).setup();
		assertTrue(page(controller.get().findViewById(R.id.web_view)).contains("<p>Bianchi spa</p>"));
		// Rotated, the popup shows its page again and still takes the script's refresh and close.
		NiosHtmlPopupActivity popup = controller.recreate().get();
		NiosHtmlWebView popupView = popup.findViewById(R.id.web_view);
		assertTrue(page(popupView).contains("<p>Bianchi spa</p>"));

		Syncone syncone = DatabaseManager.getCurrentSynconeNN(context);
		// Changing the record's name in the database shows whether "Aggiorna" rebuilds the page
		// from the current data.
		ContentValues bianchi = syncone.modelForTable("clienti", "c-0002");
		bianchi.put("ragionesociale", "Bianchi e figli");
		syncone.updateRecords("clienti", Collections.singletonList(bianchi));
		tap(popupView, "Aggiorna");
		waitFor(() -> page(popupView).contains("<p>Bianchi e figli</p>"));

		// "Chiudi" finishes the popup; the script then goes on and sets its param.
		tap(popupView, "Chiudi");
		waitFor(popup::isFinishing);
		waitFor(() -> "chiusa".equals(ScriptLibrary.getParam("map-pres").tojstring()));
		// The popup's controller is taken through pause, stop and destroy to end its lifecycle.
		controller.pause().stop().destroy();
	}
}
