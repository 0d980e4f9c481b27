/*
 * Tests the rules under the map and web-view modules on a local "mappa" database whose punti table
 * setUp fills. The four records have different ways of giving a position; a colour list links each
 * colour to a colour value; one field is hidden. The markers helper and the recordPage helper each
 * open a module with a given param in the shared activity, then read the map's markers or the web
 * view's loaded data. The other tests call NiosHtmlUtils.compileHTML and NiosHtmlActionsPerformer
 * directly, and read the dialog each call leaves.
 */
package info.done.nios4.moduli;

import android.content.ContentValues;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.moduli.common.ModuloFragment;
import info.done.nios4.moduli.html.NiosHtmlActionsPerformer;
import info.done.nios4.moduli.html.NiosHtmlUtils;
import info.done.nios4.moduli.html.NiosHtmlWebView;
import info.done.nios4.stampa.PrintRequiredFiles;
import info.done.syncone.Syncone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static info.done.nios4.StandInTestSupport.cv;
import static info.done.nios4.StandInTestSupport.message;
import static info.done.nios4.StandInTestSupport.showModulo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the map and web-view modules, on a local database: positions and hues, per-user pages, compiled fields, failing actions. */
@RunWith(RobolectricTestRunner.class)
public class ModuloMappaWebRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set by setUp for the current "mappa" database and used again by compileHTML's test.
	 */
	private Syncone syncone;
	/**
	 * One activity per test hosts every module opened by the helpers.
	 */
	private AppCompatActivity activity;

	@Before
	public void setUp() {
		Database database = new Database();
		database.name = "mappa";
		DatabaseManager.addDatabaseLocal(context, database);
		DatabaseManager.setCurrentDatabase(context, "mappa");
		syncone = DatabaseManager.getCurrentSynconeNN(context);
		syncone.createDatabase();
		syncone.createTable("punti");
		ContentValues all = cv("displayable", Integer.MAX_VALUE);
		syncone.createField("punti", "nome", 0, all);
		syncone.createField("punti", "pos", 24, all);
		syncone.createField("punti", "la", 6, all);
		syncone.createField("punti", "lo", 6, all);
		syncone.createField("punti", "qta", 9, all);
		// The colore field's param names list l1, which the so_lists row below defines. Each entry
		// has a value v and a colour c, and markers take their hue from it.
		syncone.createField("punti", "colore", 12, cv("displayable", Integer.MAX_VALUE, "param", "{\"glist\":\"l1\"}"));
		syncone.createField("punti", "foto", 30, all);
		// segreto is created with displayable 0; the compiled-field test expects its value to come
		// out blank.
		syncone.createField("punti", "segreto", 0, cv("displayable", 0));
		syncone.updateRecords("so_lists", Arrays.asList(cv("gguid", "l1", "listvalue", "[{\"v\":\"Blu\",\"c\":-16776961},{\"v\":\"Grigio\",\"c\":-7829368}]")));
		// A is placed only by lat_pos and lng_pos, B by its pos JSON and by la/lo, C at 0,0 and D
		// at 1,1. A's nome holds markup, so escaping can be checked.
		syncone.updateRecords("punti", Arrays.asList(
				cv("gguid", "A", "nome", "A <b>", "lat_pos", 45, "lng_pos", 9, "colore", "Blu", "qta", 0, "segreto", "x"),
				cv("gguid", "B", "nome", "B", "pos", "{\"lat\":44,\"lng\":8}", "la", 10, "lo", 20, "colore", "Grigio"),
				cv("gguid", "C", "nome", "C", "lat_pos", 0, "lng_pos", 0),
				cv("gguid", "D", "nome", "D", "lat_pos", 1, "lng_pos", 1)));
		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
	}

	private ModuloFragment open(String param) {
		// Every module here is formtype 5 on punti; only the param changes what is shown.
		ContentValues modulo = cv("gguid", "m", "formname", "Punti", "tablename", "punti", "formtype", 5, "param", param);
		return showModulo(activity, modulo, false);
	}

	/**
	 * Each marker is written as "title lat,lng hue", with the hue rounded. The list is filled
	 * inside getMapAsync's callback, which runs by the time the main looper is idled.
	 */
	private List<String> markers(String param) {
		ModuloFragment fragment = open(param);
		List<String> markers = new ArrayList<>();
		((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(map -> {
			for (Marker m : map.getMarkers()) markers.add(m.getTitle() + " " + m.getPosition().latitude + "," + m.getPosition().longitude + " " + Math.round(m.getHue()));
		});
		ShadowLooper.idleMainLooper();
		return markers;
	}

	@Test
	public void markersComeFromThePositionOrTheLatLngPairAndTakeTheListHue() {
		// Grey has no hue: the default. C has no position (0,0 is none); D is out of the module's filter.
		assertEquals(Arrays.asList("A <b> 45.0,9.0 240", "B 44.0,8.0 0"),
				markers("{\"CPGPS\":\"[pos]\",\"CPTXT\":\"[nome]\",\"LMAP\":\"[colore]\",\"FILTROSQL\":\"nome != 'D'\"}"));
		// Both LAT and LNG named: only they place the marker.
		assertEquals(Arrays.asList("B 10.0,20.0 0"), markers("{\"CPGPS\":\"[pos]\",\"CPTXT\":\"[nome]\",\"LAT\":\"[la]\",\"LNG\":\"[lo]\"}"));
		// No position field: nothing is shown.
		assertEquals(Arrays.asList(), markers("{\"CPTXT\":\"[nome]\"}"));
	}

	/**
	 * webview_recordgguid holds gguids split by "|", and "!n" ties an entry to user n. The page
	 * shows that record's nome, loaded as data.
	 */
	private String recordPage(String list) {
		ModuloFragment fragment = open("{\"webview_recordgguid\":\"" + list + "\",\"webview_htmlfield\":\"[nome]\"}");
		NiosHtmlWebView webView = fragment.getView().findViewById(R.id.web_view);
		ShadowLooper.idleMainLooper();
		return shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void theRecordPageOfTheUserWinsElseTheFirstForAll() {
		// The local maker is user 0.
		assertEquals("B", recordPage("A|B!0"));
		assertEquals("B", recordPage("B!0|A"));
		// No entry for user 0, so the first unmarked entry is used, and its nome arrives
		// unescaped.
		assertEquals("A <b>", recordPage("A|B!5"));
		// The only entry is for another user, so the page is empty.
		assertEquals("", recordPage("B!5"));
	}

	@Test
	public void compiledFieldsAreEscapedHiddenOrBlankByTheirRules() {
		// Template of a link whose href is the JSON naming the table, field, field type and
		// record. The last %s adds more keys, used here only for QV.
		String f = "<a href='{\"NT\":\"punti\",\"NC\":\"%s\",\"TC\":%d,\"gguid\":\"%s\"%s}'>x</a>|";
		String html = String.format(f, "nome", 0, "A", "") + String.format(f, "qta", 9, "A", "") + String.format(f, "qta", 9, "A", ",\"QV\":true")
				+ String.format(f, "nome", 0, "missing", "") + String.format(f, "segreto", 0, "A", "")
				+ "<a href=\"page.html\">p</a>|<img field='x' width=\"5\"><img field=\"{&quot;NT&quot;:&quot;punti&quot;,&quot;NC&quot;:&quot;foto&quot;,&quot;gguid&quot;:&quot;A&quot;}\">";
		PrintRequiredFiles files = new PrintRequiredFiles(syncone);
		// Trace in order: nome of A comes out escaped; qta 0 comes out as "0", but as &nbsp; with
		// QV true; a missing record and the hidden segreto also give &nbsp;. Links and img tags
		// without a field JSON are kept as they are. The foto img, with no file behind it, becomes
		// an image-empty img with empty src.
		assertEquals("A &lt;b&gt;|0|&nbsp;|&nbsp;|&nbsp;|<a href=\"page.html\">p</a>|<img field='x' width=\"5\"><img class=\"image-empty\" src=\"\">",
				NiosHtmlUtils.compileHTML(syncone, html, files));
		// No file is queued for printing, since the only image had none.
		assertTrue(files.isEmpty());
	}

	private String perform(ModuloFragment fragment, String action) throws Exception {
		// Counts the dialogs already shown, so an action that opens none returns null instead of
		// an older dialog's message.
		int shown = ShadowDialog.getShownDialogs().size();
		NiosHtmlActionsPerformer.performAction(fragment, new JSONObject(action));
		ShadowLooper.idleMainLooper();
		if (ShadowDialog.getShownDialogs().size() == shown) return null;
		return message(ShadowDialog.getLatestDialog());
	}

	@Test
	public void failingActionsEndInTheErrorDialogAndHiddenOnesDoNothing() throws Exception {
		ModuloFragment fragment = open("{\"webview_html\":\"<p>x</p>\"}");
		String error = context.getString(R.string.GENERIC_ERROR_MSG);
		// Opening a module needs the home; a record must exist; the type must be known.
		assertEquals(error, perform(fragment, "{\"type\":6,\"section\":\"m\"}"));
		assertEquals(error, perform(fragment, "{\"type\":4,\"tablename\":\"punti\",\"gguidrecord\":\"missing\"}"));
		assertEquals(error, perform(fragment, "{\"type\":5,\"gguidscript\":\"missing\"}"));
		assertEquals(error, perform(fragment, "{\"type\":9}"));
		// A note whose displayable is 0 opens no dialog.
		assertEquals(null, perform(fragment, "{\"type\":1,\"note\":\"n\",\"displayable\":0}"));
		// A web link starts an activity with the URL as its data, without any dialog.
		assertEquals(null, perform(fragment, "{\"type\":3,\"linkweb\":\"https://a.example/x\"}"));
		assertEquals("https://a.example/x", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
