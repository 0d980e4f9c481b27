/*
 * Takes a new user through the entry screens in a Robolectric environment against a master web
 * service whose data directory the test can read. It covers the first-start slides leading to the
 * choice screen, a guest creating a local database, and a login that fails and then succeeds into
 * the database selection. It also covers an anonymous login, an in-app signup, and a new signup
 * started from an unconfirmed account. Activities are chained by launching whatever the previous
 * one started, and each step is checked through the shown fragment, view visibility, dialogs and
 * the state kept by the login and database managers.
 */
package info.done.nios4.welcome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import info.done.nios4.R;
import info.done.nios4.StandInTestSupport;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.welcome.database.CreateDatabaseActivity;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The entry flow, as a new user goes through it, against the stand-in master web service. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeFlowTest extends StandInTestSupport {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The fragment in the container is the current step of the welcome flow.
	 */
	private static Fragment shown(WelcomeActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/**
	 * Shared starting point for the tests that begin by pressing one of the choice buttons; idling
	 * the main looper lets the work posted by start() run first.
	 */
	private WelcomeActivity choice() {
		WelcomeActivity welcome = launch(WelcomeActivity.class, new Intent(context, WelcomeActivity.class));
		welcome.start();
		ShadowLooper.idleMainLooper();
		return welcome;
	}

	/**
	 * The instanceof check also rules out null, so the wait ends only when an androidx AlertDialog
	 * is showing.
	 */
	private static AlertDialog waitForErrorDialog() {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Looks the fields up on the activity, so it serves both the login screen inside
	 * WelcomeActivity and the standalone LoginActivity.
	 */
	private static void login(Activity activity, String email, String password) {
		((EditText) activity.findViewById(R.id.email)).setText(email);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		click(activity, R.id.login);
	}

	@Test
	public void firstStartShowsTheSlidesThenTheChoice() {
		HomeActivity home = launchHome();
		// On a first start home finishes at once and hands over to the welcome flow.
		assertTrue(home.isFinishing());
		WelcomeActivity welcome = launchNext(home, WelcomeActivity.class);

		int slides = context.getResources().getStringArray(R.array.welcome_slides_titles).length;
		// Checks each slide's title in order against the resource array, then advances; after the
		// last one the choice fragment must be showing.
		for (int slide = 1; slide <= slides; slide++) {
			assertTrue(shown(welcome) instanceof WelcomeSlideFragment);
			assertEquals(context.getResources().getStringArray(R.array.welcome_slides_titles)[slide - 1],
					((TextView) welcome.findViewById(R.id.slide_title)).getText().toString());
			click(welcome, R.id.slide_next);
		}
		assertTrue(shown(welcome) instanceof WelcomeChoiceFragment);
		// config: local databases enabled, an anonymous token, no signup URL (in-app form)
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.choice_guest).getVisibility());
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.choice_anonymous).getVisibility());
		assertEquals(context.getString(R.string.ENTRY_SIGNUP_BTN, context.getString(R.string.app_name)),
				((TextView) welcome.findViewById(R.id.signup_title)).getText().toString());
	}

	@Test
	public void guestCreatesALocalDatabaseAndArrivesHomeWithIt() {
		WelcomeActivity welcome = choice();
		click(welcome, R.id.choice_guest);
		ShadowActivity.IntentForResult request = shadowOf(welcome).getNextStartedActivityForResult();
		assertEquals(CreateDatabaseActivity.class.getName(), request.intent.getComponent().getClassName());

		CreateDatabaseActivity create = launch(CreateDatabaseActivity.class, request.intent);
		// The label field is hidden in this guest path, so the database takes the default label
		// checked on home.
		assertEquals(View.GONE, create.findViewById(R.id.label).getVisibility());
		click(create, R.id.create);
		assertTrue(create.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());

		// Hands the OK result back to the welcome activity as if the create screen had returned,
		// which moves the flow on to home.
		shadowOf(welcome).receiveResult(request.intent, Activity.RESULT_OK, null);
		HomeActivity home = launchNext(welcome, HomeActivity.class);
		Database current = DatabaseManager.getCurrentDatabase(context);
		assertTrue(current.local);
		// The database file has to exist on disk, not just as the current entry.
		assertTrue(context.getDatabasePath(current.syncone(context).getDatabaseFileName()).exists());
		assertEquals(context.getString(R.string.CREATE_DATABASE_DEFAULT_LABEL), ((TextView) home.findViewById(R.id.database_label)).getText().toString());
	}

	@Test
	public void loginShowsTheServersErrorThenRoutesToTheDatabaseSelection() {
		WelcomeActivity welcome = choice();
		click(welcome, R.id.choice_login);
		// Inside the welcome flow the login screen hides the signup link; the standalone login
		// screen shows it.
		assertEquals(View.GONE, welcome.findViewById(R.id.signup_link).getVisibility());

		login(welcome, "demo@example.com", "wrong");
		AlertDialog error = waitForErrorDialog();
		assertEquals(context.getString(R.string.MASTER_ERROR_not_logged), message(error));
		error.dismiss();
		// A failed login leaves no logged user, so the retry below starts clean.
		assertFalse(UserLoginManager.isLogged(context));

		login(welcome, "demo@example.com", "demo");
		waitFor(welcome::isFinishing);
		// two cloud databases (the one deleted on the server is left out): home opens the selection
		assertEquals(new HashSet<>(Arrays.asList("demo_cloud", "demo_shop")), DatabaseManager.getDatabasesCloudWithFilter(context).keySet());
		// With more than one cloud database none is made current; home is opened with the
		// selection list instead.
		assertNull(DatabaseManager.getCurrentDatabase(context));
		HomeActivity home = launchNext(welcome, HomeActivity.class);
		assertTrue(home.getIntent().getBooleanExtra("openDatabaseSelection", false));
		ListView list = home.findViewById(R.id.databases);
		assertEquals(View.VISIBLE, list.getVisibility());
		// Position 0 is expected to be demo_cloud, and choosing it makes it current and hides the
		// list.
		list.performItemClick(null, 0, 0);
		Database demo = DatabaseManager.getCurrentDatabase(context);
		assertEquals("demo_cloud", demo.name);
		assertEquals(View.GONE, list.getVisibility());
		// its first sync brings the modules, the user's reminders and the time of the sync into the open home
		waitFor(() -> ((ListView) home.findViewById(R.id.moduli_list)).getCount() > 0);
		// Four rows are expected in the reminders list after the first sync.
		waitFor(() -> ((ListView) home.findViewById(R.id.list)).getCount() == 4);
		// The info line must show the sync time in the same MEDIUM format that getLastSyncText
		// produces.
		assertTrue(((TextView) home.findViewById(R.id.database_info)).getText().toString().contains(demo.getLastSyncText(context, DateFormat.MEDIUM)));
	}

	@Test
	public void anonymousLoginMakesItsOnlyDatabaseCurrent() {
		WelcomeActivity welcome = choice();
		click(welcome, R.id.choice_anonymous);
		waitFor(welcome::isFinishing);

		assertTrue(UserLoginManager.isAnonymous(context));
		assertEquals("demo_cloud", DatabaseManager.getCurrentDatabase(context).name);
		Intent home = shadowOf(welcome).getNextStartedActivity();
		// The default of true means these assertions hold only if the extra is absent or
		// explicitly false.
		assertFalse(home.getBooleanExtra("openDatabaseSelection", true));
		assertFalse(home.getBooleanExtra("startPurchaseNewCloudDatabase", true));
	}

	@Test
	public void signupInAppCreatesTheAccountAndGoesOnToALocalDatabase() throws Exception {
		WelcomeActivity welcome = choice();
		click(welcome, R.id.choice_signup);
		assertTrue(shown(welcome) instanceof WelcomeSignupFragment);
		((EditText) welcome.findViewById(R.id.email)).setText("new@example.com");
		((EditText) welcome.findViewById(R.id.password)).setText("secret1");
		((EditText) welcome.findViewById(R.id.password_confirm)).setText("secret1");
		click(welcome, R.id.signup_next);

		assertTrue(shown(welcome) instanceof WelcomeSignupPrivacyFragment);
		// The signup button stays disabled until the privacy terms are accepted.
		assertFalse(welcome.findViewById(R.id.signup).isEnabled());
		click(welcome, R.id.privacy_accept);
		click(welcome, R.id.signup);
		// Signing up also logs the user in, and the wait ends on that.
		waitFor(() -> UserLoginManager.isLogged(context));

		assertEquals("new@example.com", UserLoginManager.getUser(context).email);
		// no cloud database yet and local ones enabled: a local database is created
		assertEquals(CreateDatabaseActivity.class.getName(), shadowOf(welcome).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// The account must be written to the service's accounts.json, not only kept on the device.
		String accounts = new String(Files.readAllBytes(new File(server.dataDir, "accounts.json").toPath()), "UTF-8");
		assertTrue(accounts.contains("new@example.com"));
	}

	@Test
	public void unconfirmedAccountSignsUpAgainFromTheLoginScreen() {
		LoginActivity login = launch(LoginActivity.class, new Intent(context, LoginActivity.class));
		// The standalone login screen offers the signup link, the path this test follows.
		assertEquals(View.VISIBLE, login.findViewById(R.id.signup_link).getVisibility());
		login(login, "pending@example.com", "pending");
		AlertDialog error = waitForErrorDialog();
		assertEquals(context.getString(R.string.MASTER_ERROR_not_logged_unconfirmed), message(error));
		error.dismiss();
		// Runs the pending UI work after dismissing, so the privacy controls are present when they
		// are clicked.
		ShadowLooper.idleMainLooper();

		// the credentials go on to the privacy terms and the signup
		click(login, R.id.privacy_accept);
		click(login, R.id.signup);
		// The screen finishes with RESULT_OK once the signup with the same credentials succeeds.
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertNotNull(UserLoginManager.getUser(context));
	}
}
