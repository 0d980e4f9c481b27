/*
 * Drives the home screen and its sidebar as a logged-in user would, using the base class helpers:
 * login, launch, launchNext, waitFor and the dialog helpers. A test logs in or creates a local
 * database, launches HomeActivity, then clicks views, list rows and dialog items. It checks the
 * current database in DatabaseManager, the texts shown, which panel the sidebar hosts in
 * menu_wrapper, and which activity the home started next. SidebarFragment.silentLoginNotLogged is
 * static and shared by every test, so it is reset before each one.
 */
package info.done.nios4.home;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.karumi.dexter.DexterActivity;

import info.done.nios4.R;
import info.done.nios4.StandInTestSupport;
import info.done.nios4.home.sidebar.SidebarCustomizeFragment;
import info.done.nios4.home.sidebar.SidebarDatabasesFragment;
import info.done.nios4.home.sidebar.SidebarFragment;
import info.done.nios4.home.sidebar.SidebarSupportFragment;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.moduli.common.ModuloFragment;
import info.done.nios4.purchase.PurchaseCloudActivity;
import info.done.nios4.purchase.PurchaseUnlock;
import info.done.nios4.welcome.LoginActivity;
import info.done.nios4.welcome.database.CreateDatabaseActivity;
import info.done.nios4.welcome.database.CreateDatabaseSettaggiUtentiActivity;
import info.done.syncone.Syncone;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home and its sidebar, as a user of the sample account works with them. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends StandInTestSupport {
	/**
	 * One application context, used by every helper and assertion.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void picasso() {
		// Each test starts with the sidebar's static flag false. The refused-token test waits for
		// it to turn true.
		setupPicasso();
		SidebarFragment.silentLoginNotLogged = false;
	}

	/** The demo user logged in, on the given cloud database, synced. */
	private HomeActivity home(String database) {
		// Logs in through the base with pairs of credential keys and values, then selects the
		// cloud database by name before the home is launched.
		login(context, "email", "demo@example.com", "password", "demo");
		DatabaseManager.setCurrentDatabase(context, database);
		return launchHome();
	}

	private Database createLocal(String label) {
		// Creates the database through its own screen, by typing a label and pressing create. The
		// result is read back as the current database, and callers compare names against it.
		CreateDatabaseActivity create = launch(CreateDatabaseActivity.class, new Intent(context, CreateDatabaseActivity.class));
		((EditText) create.findViewById(R.id.label)).setText(label);
		create.findViewById(R.id.create).performClick();
		return DatabaseManager.getCurrentDatabase(context);
	}

	/** Hides the base's click: this one first asserts that the view is shown. */
	protected static void click(Activity activity, int id) {
		// Checking visibility first makes a test fail on a hidden entry instead of clicking a view
		// the user cannot reach. Idling the looper then runs any work the click posted.
		assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static Fragment panel(HomeActivity home) {
		// The sidebar swaps its panels as child fragments inside menu_wrapper. This returns the
		// one shown now.
		return home.getSidebarFragment().getChildFragmentManager().findFragmentById(R.id.menu_wrapper);
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		// Rows are each adapter item's string form, so a row label depends on the item's toString.
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(String.valueOf(list.getAdapter().getItem(i)));
		return rows;
	}

	private static void clickRow(ListView list, String row, boolean longPress) {
		int position = rows(list).indexOf(row);
		assertTrue(row, position >= 0);
		// A long press calls the listener directly, with a null view and the position as the id.
		// performItemClick covers only short clicks.
		if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		else list.performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	/** Chooses an item of the menu dialog shown last. */
	private static void choose(String label) {
		ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Menu items are rendered views, so the label is read from the TextView found in each
			// row's view.
			if (label.equals(find(list.getAdapter().getView(i, null, list), TextView.class).getText().toString())) {
				list.performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// Fails the test when the menu lacks the label, instead of leaving the dialog untouched.
		throw new AssertionError("no item " + label);
	}

	private static String started(Activity activity) {
		// getNextStartedActivity takes the intent out of the queue, so each call sees only what
		// the last click started.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// A chooser is unwrapped to the intent it carries.
		if (Intent.ACTION_CHOOSER.equals(intent.getAction())) intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		// An explicit intent gives its class name, and an implicit one gives its action and data
		// joined by a space. The link assertions compare against that form.
		return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData();
	}

	@Test
	public void homeShowsTheCurrentDatabaseAndOpensItsModules() {
		Database demo = loginDemoSynced(context);
		HomeActivity home = launchHome();
		assertEquals("Demo", text(home, R.id.database_name));
		// The description is the cloud expiry text in the short date format.
		assertEquals(demo.getCloudScadenzaText(context, DateFormat.SHORT), text(home, R.id.database_description));
		// the logo is downloaded from the server
		waitFor(() -> shown(home, R.id.database_logo_wrapper));

		ListView moduli = home.findViewById(R.id.moduli_list);
		// Only these three are required; other modules may also be listed.
		assertTrue(rows(moduli).containsAll(java.util.Arrays.asList("Clienti", "Prodotti", "Agenti")));
		// No module area is shown until a row is clicked.
		assertFalse(shown(home, R.id.modulo_container));
		clickRow(moduli, "Prodotti", false);
		Fragment modulo = home.getSupportFragmentManager().findFragmentById(R.id.modulo_container);
		assertEquals("form-prodotti", ((ModuloFragment) modulo).getModuloGGUID());
		// the module covers the summary and the reminders, and takes the touches
		assertTrue(shown(home, R.id.modulo_container) && home.findViewById(R.id.modulo_container).isClickable());
		// Alpha 0xFF means the module background is fully opaque, so the summary underneath cannot
		// show through.
		assertEquals(0xFF, Color.alpha(((ColorDrawable) home.findViewById(R.id.modulo_container).getBackground()).getColor()));
	}

	@Test
	public void switchingDatabaseFromTheSidebarListsMovesTheHome() {
		// Created before login, so the local list later has the "Negozio" row to pick.
		Database local = createLocal("Negozio");
		HomeActivity home = home("demo_cloud");
		// Waiting for the first sync makes the module below selectable.
		waitFor(() -> DatabaseManager.getCurrentDatabase(context).getLastSync(context) != null);
		// A module is opened so the switch can be seen to close it.
		home.getSidebarFragment().selectModulo("form-prodotti", false, 0);
		click(home, R.id.database_button);
		click(home, R.id.databases_cloud);
		assertTrue(panel(home) instanceof SidebarDatabasesFragment);
		clickRow(panel(home).getView().findViewById(R.id.list), "Demo shop", false);
		// Clicking a row makes that database current.
		assertEquals("demo_shop", DatabaseManager.getCurrentDatabase(context).name);
		// served by the server, though empty
		waitFor(() -> DatabaseManager.getCurrentDatabase(context).getLastSync(context) != null);
		assertEquals("Demo shop", text(home, R.id.database_label));
		assertEquals("Demo shop", text(home, R.id.database_name));
		// the module of the previous database is closed; the menu is back on its first panel
		assertNull(home.getSupportFragmentManager().findFragmentById(R.id.modulo_container));
		assertFalse(shown(home, R.id.modulo_container));
		// The seed text of the new current database ends with "shop".
		assertTrue(text(home, R.id.current_db_info_seed).endsWith("shop"));

		click(home, R.id.databases_local);
		clickRow(panel(home).getView().findViewById(R.id.list), "Negozio", false);
		assertEquals(local.name, DatabaseManager.getCurrentDatabase(context).name);
		assertEquals("Negozio", text(home, R.id.database_label));
		// A local database shows the DATABASE_LOCAL string in place of an expiry.
		assertEquals(context.getString(R.string.DATABASE_LOCAL), text(home, R.id.database_description));
	}

	@Test
	public void refusedTokenAtStartAsksThePasswordAgainThenLogout() {
		login(context, "email", "demo@example.com", "password", "demo");
		String token = UserLoginManager.getUser(context).token;
		// The stored user is replaced with one whose token was revoked. commit writes it
		// synchronously, so the home reads it at start.
		context.getSharedPreferences("USER_LOGIN_MANAGER", Context.MODE_PRIVATE).edit()
				.putString("user", "{\"token\":\"revoked\",\"email\":\"demo@example.com\"}").commit();
		HomeActivity home = launchHome();
		// The silent login at start is refused and sets the static flag.
		waitFor(() -> SidebarFragment.silentLoginNotLogged);

		click(home, R.id.database_button);
		assertEquals("demo@example.com", text(home, R.id.username));
		click(home, R.id.login_logout);
		// With the token refused, the login button offers to enter the password again.
		choose(context.getString(R.string.PASSWORD_RE_ENTER));
		Dialog password = ShadowDialog.getLatestDialog();
		find(password.getWindow().getDecorView(), EditText.class).setText("demo");
		clickButton(AlertDialog.BUTTON_POSITIVE);
		// The stored token equal to the first login's token shows that the re-entry logged in
		// again, and the flag goes back to false.
		waitFor(() -> token.equals(UserLoginManager.getUser(context).token));
		assertFalse(SidebarFragment.silentLoginNotLogged);

		// logout, with its confirmation; then a login from the sidebar offers the cloud databases
		click(home, R.id.login_logout);
		// The positive button confirms the logout.
		clickButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(UserLoginManager.isLogged(context));
		assertEquals(context.getString(R.string.LOGIN), text(home, R.id.login_logout_text));
		click(home, R.id.login_logout);
		// Peeking leaves the intent queued for launchNext, and keeps it so its result can be
		// delivered.
		Intent loginIntent = shadowOf(home).peekNextStartedActivityForResult().intent;
		LoginActivity loginScreen = launchNext(home, LoginActivity.class);
		((EditText) loginScreen.findViewById(R.id.email)).setText("demo@example.com");
		((EditText) loginScreen.findViewById(R.id.password)).setText("demo");
		click(loginScreen, R.id.login);
		waitFor(loginScreen::isFinishing);
		// The result is handed back to the home by hand. The home then starts the database
		// selection screen.
		shadowOf(home).receiveResult(loginIntent, Activity.RESULT_OK, null);
		DatabaseSelectionActivity selection = launchNext(home, DatabaseSelectionActivity.class);
		clickRow(selection.findViewById(R.id.list), "Demo shop", false);
		// Picking a row ends the selection and the home shows that database.
		assertTrue(selection.isFinishing());
		assertEquals("Demo shop", text(home, R.id.database_name));
	}

	@Test
	public void sidebarMenuLinks() {
		HomeActivity home = home("demo_cloud");
		click(home, R.id.database_button);
		// Only the closing parenthesis of the version text is checked.
		assertTrue(text(home, R.id.app_version).endsWith(")"));
		click(home, R.id.aggiungi_utenti);
		// Each link opens exactly one activity, read with started().
		assertEquals(CreateDatabaseSettaggiUtentiActivity.class.getName(), started(home));
		click(home, R.id.video);
		assertEquals(Intent.ACTION_VIEW + " https://example.com/video", started(home));
		click(home, R.id.marketplace);
		// Only the start is checked; a currency value follows in the query.
		assertTrue(started(home).startsWith(Intent.ACTION_VIEW + " https://example.com/marketplace/demo?currency="));
		click(home, R.id.download_platforms);
		assertEquals(Intent.ACTION_VIEW + " https://example.com/download/android", started(home));
		click(home, R.id.contact_us);
		assertEquals(Intent.ACTION_SENDTO + " mailto:support@example.com", started(home));

		click(home, R.id.support);
		assertTrue(panel(home) instanceof SidebarSupportFragment);
		click(home, R.id.buy);
		assertEquals(Intent.ACTION_VIEW + " https://example.com/en/support#cta", started(home));
		click(home, R.id.custom_setup);
		// This entry starts a chooser, so the mail intent is taken out of its extra and its first
		// recipient is checked.
		Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("sales@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// back returns to the first panel, where customize can be clicked.
		click(home, R.id.back);
		click(home, R.id.customize);
		assertTrue(panel(home) instanceof SidebarCustomizeFragment);
		click(home, R.id.customize_link);
		assertEquals(Intent.ACTION_VIEW + " https://example.com/en/customize", started(home));
		// back, with the drawer open, closes the panel
		((DrawerLayout) home.findViewById(R.id.drawer)).openDrawer(GravityCompat.START, false);
		home.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertFalse(home.isFinishing());
		click(home, R.id.app_rate_link);
		// Rating starts some activity, but its target is not checked.
		assertNotNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void purchasesShowTheScreenAndStayUnpaid() {
		// an account with no cloud database (and local ones disabled) is sent to buy one
		login(context, "email", "demo@example.com", "password", "demo");
		// The extra makes the home start the purchase screen for a new cloud database.
		HomeActivity start = launch(HomeActivity.class, new Intent(context, HomeActivity.class).putExtra("startPurchaseNewCloudDatabase", true));
		assertEquals(context.getString(R.string.PURCHASE_NEW_CLOUD_DATABASE), text(launchNext(start, PurchaseCloudActivity.class), R.id.title));

		HomeActivity home = home("demo_shop");
		// This database's subscription has expired, so the renew button shows the expired text.
		assertEquals(context.getString(R.string.SIDEBAR_RENEW_EXPIRED), text(home, R.id.sidebar_renew_button_text));
		click(home, R.id.sidebar_renew_button);
		PurchaseCloudActivity purchase = launchNext(home, PurchaseCloudActivity.class);
		assertEquals("demo_shop", text(purchase, R.id.database_name));
		assertEquals(context.getString(R.string.PURCHASE_UNAVAILABLE), text(purchase, R.id.message));
		// Purchases are unavailable here, so the screen reports it and leaves a cancelled result.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());

		createLocal("Negozio");
		// With a local database current, renew is hidden and the upgrade and unlock buttons take
		// its place.
		assertFalse(shown(home, R.id.sidebar_renew_button));
		click(home, R.id.sidebar_upgrade_cloud_button);
		assertEquals(context.getString(R.string.SIDEBAR_UPGRADE_CLOUD), text(launchNext(home, PurchaseCloudActivity.class), R.id.title));
		click(home, R.id.sidebar_purchase_unlock_button);
		assertEquals(context.getString(R.string.SIDEBAR_PURCHASE_UNLOCK), text(launchNext(home, PurchaseCloudActivity.class), R.id.title));
		// Opening the unlock screen buys nothing, so the button stays shown.
		assertFalse(PurchaseUnlock.isPurchased(context));
		assertTrue(shown(home, R.id.sidebar_purchase_unlock_button));
	}

	@Test
	public void localDatabaseRowsExportSendWipeAndDelete() throws Exception {
		Database local = createLocal("Negozio");
		Syncone syncone = local.syncone(context);
		// A table is created straight in SQLite so that the wipe can later be checked by its
		// absence.
		syncone.getSQLiteDatabase().execSQL("CREATE TABLE clienti (gguid TEXT)");
		HomeActivity home = launchHome();
		click(home, R.id.database_button);
		click(home, R.id.databases_local);
		ListView list = panel(home).getView().findViewById(R.id.list);

		// A long press opens the row's menu of database actions.
		clickRow(list, "Negozio", true);
		choose(context.getString(R.string.DATABASE_EXPORT));
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		// Export first starts the Dexter permission screen. The permission is granted before that
		// screen is launched, so the request succeeds.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		launchNext(home, DexterActivity.class);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// The export goes to the public downloads folder, named with the label plus the configured
		// extension.
		File saved = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "Negozio." + context.getString(R.string.config_file_extension));
		// The dialog's message is used as the failure text, so an export error is reported in the
		// test output.
		assertTrue(message(ShadowDialog.getLatestDialog()), saved.exists());
		ShadowDialog.getLatestDialog().dismiss();

		clickRow(list, "Negozio", true);
		choose(context.getString(R.string.DATABASE_SEND_TO_SUPPORT));
		File support = new File(server.dataDir, "support");
		// Sending to support leaves two files in the server's support folder. The zip must contain
		// estrazione.txt.
		waitFor(() -> support.list() != null && support.list().length == 2);
		for (File f : support.listFiles()) {
			if (f.getName().endsWith(".zip")) try (ZipFile zip = new ZipFile(f)) { assertNotNull(zip.getEntry("estrazione.txt")); }
		}
		waitFor(() -> context.getString(R.string.HELP_MENU_ASSISTENZA_INVA_DB_SUCCESS).equals(
				message(ShadowDialog.getLatestDialog())));

		clickRow(list, "Negozio", true);
		choose(context.getString(R.string.DATABASE_WIPE));
		clickButton(AlertDialog.BUTTON_POSITIVE);
		// Wiping drops the tables but keeps the database registered and current.
		assertFalse(syncone.tableExists("clienti"));
		assertEquals(local.name, DatabaseManager.getCurrentDatabase(context).name);

		clickRow(list, "Negozio", true);
		choose(context.getString(R.string.DELETE));
		clickButton(AlertDialog.BUTTON_POSITIVE);
		// Deleting removes the file and the registry entry, leaves no current database and empties
		// the list.
		assertFalse(context.getDatabasePath(syncone.getDatabaseFileName()).exists());
		assertTrue(DatabaseManager.getDatabasesLocal(context).isEmpty());
		assertNull(DatabaseManager.getCurrentDatabase(context));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void modulesShownAreThoseTheUserMaySee() {
		// Logs in with a token pair instead of an email and password.
		login(context, "token", "anonymous-demo");
		DatabaseManager.setCurrentDatabase(context, "demo_cloud");
		// The sync has to finish before the home starts, so the module list follows the user's
		// category.
		waitFor(() -> DatabaseManager.getCurrentDatabase(context).getLastSync(context) != null);
		HomeActivity home = launchHome();
		List<String> moduli = rows(home.findViewById(R.id.moduli_list));
		// the anonymous user is in category 1; "Agenti" is for category 2 only
		assertTrue(moduli.contains("Clienti"));
		assertFalse(moduli.contains("Agenti"));
	}

	@Test
	public void menuEntriesFollowTheCurrentDatabase() {
		HomeActivity home = home("demo_cloud");
		click(home, R.id.database_button);
		// admin of a cloud database priced per user, with a subscription
		assertTrue(shown(home, R.id.aggiungi_utenti_wrapper));
		assertTrue(shown(home, R.id.marketplace_wrapper));
		assertEquals(context.getString(R.string.SIDEBAR_RENEW), text(home, R.id.sidebar_renew_button_text));
		assertFalse(shown(home, R.id.sidebar_upgrade_cloud_button));

		DatabaseManager.setCurrentDatabase(context, "demo_shop");
		// The current database is changed outside the sidebar. Idling the looper lets the home
		// react to it.
		ShadowLooper.idleMainLooper();
		assertFalse(shown(home, R.id.aggiungi_utenti_wrapper));
		assertTrue(shown(home, R.id.sidebar_renew_button));

		// a local database: no users to add, no seed for the marketplace, no renewal
		createLocal("Negozio");
		ShadowLooper.idleMainLooper();
		assertFalse(shown(home, R.id.aggiungi_utenti_wrapper));
		assertFalse(shown(home, R.id.marketplace_wrapper));
		assertFalse(shown(home, R.id.sidebar_renew_button));
		// A local database offers an upgrade to cloud instead of a renewal.
		assertTrue(shown(home, R.id.sidebar_upgrade_cloud_button));
	}
}
