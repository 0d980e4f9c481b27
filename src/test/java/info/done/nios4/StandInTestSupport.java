package info.done.nios4;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.lorenzostanco.utils.Request;
import com.squareup.picasso.PicassoProvider;

import info.done.nios4.home.HomeActivity;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.MasterWS;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.moduli.common.ModuloFragment;
import info.done.standin.StandInServer;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests that talk to the stand-in server: starts it on a fresh copy of the sample data. */
public abstract class StandInTestSupport {
	/**
	 * Shared by every test of the class and null between classes; the start loop relies on that
	 * null to know it still has to bind.
	 */
	protected static StandInServer server;
	/**
	 * JUnit makes a new instance for each test, so this list only holds the controllers built by
	 * the current test's launch calls.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception {
		// the port is the one the settings name: wait while another run holds it
		for (long end = System.currentTimeMillis() + 180000; server == null; ) {
			// Only a BindException is retried, every 500 ms for up to 180 s; any other failure to
			// start ends the class setup at once.
			try {
				server = StandInServer.start(18089, new File("target/standin-test"));
			} catch (BindException e) {
				// Once the deadline has passed, the last bind failure is what the class reports.
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(500);
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		// Resetting the field lets the next class's startServer loop run and bind again.
		server = null;
	}

	/** The user has answered the notification question that the home and welcome screens ask. */
	@Before
	public void grantNotifications() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
	}

	/** FileProvider keeps its roots per authority in a static cache, but each test has a new data folder. */
	@Before
	public void forgetFileProviderRoots() throws Exception {
		// The field is private and static, so it is read by reflection with a null receiver;
		// emptying the map makes the next URI lookup work out the roots again from the current
		// data folder.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/**
	 * A fresh EventBus: the default one posts to the main thread through a Handler that counts itself
	 * busy until its message runs, and a message still queued when a test ends is dropped with its
	 * looper, which would keep every later post from a background thread (a sync's DidUpdate) from arriving.
	 */
	@Before
	public void freshEventBus() throws Exception {
		Field instance = EventBus.class.getDeclaredField("defaultInstance");
		instance.setAccessible(true);
		// EventBus.getDefault builds a new instance when this field is null, so the first post or
		// registration in the test gets a bus with no leftover subscribers or sticky events.
		instance.set(null, null);
	}

	/** Destroys the activities of the test, so none of them keeps getting events. */
	@After
	public void destroyActivities() {
		// Activities the test has already finished and destroyed are skipped, so nothing is
		// destroyed twice; activities started outside launch are not tracked.
		for (ActivityController<?> controller : controllers) {
			if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
		}
	}

	protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// setup takes the activity through create, start and resume and makes it visible; the idle
		// that follows runs whatever those steps posted, so the caller gets a fully drawn screen.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(controller);
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	/** Launches the home, as the launcher does. */
	protected HomeActivity launchHome() {
		return launch(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
	}

	/** Launches the activity that the given one started last, with its intent. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T launchNext(Activity from, Class<T> expected) {
		// getNextStartedActivity takes the intent off the shadow's queue, so a second call looks
		// at the next start and not the same one.
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails both when nothing was started and when a different activity class was started.
		assertTrue("no activity started", next != null && next.getComponent().getClassName().equals(expected.getName()));
		return launch(expected, next);
	}

	/** Logs in through the master web service, as LoginActivity does, with the given names and values. */
	public static void login(Context context, String... params) {
		// On success, the listener turns the raw JSON answer into a LoginResponse and stores it; a
		// failed login never stores anything, so the wait below times out instead.
		final MasterWS ws = new MasterWS(context, false, false, false);
		ws.addEventListener(new Request.EventListener<JSONObject>() {
			@Override
			public void onSuccess(String method, JSONObject response) {
				UserLoginManager.update(context, new Gson().fromJson(ws.getRawResponse(), UserLoginManager.LoginResponse.class));
			}
		}).request("user_login", new HashMap<String, String>() {{
			// Names and values alternate, so an odd count throws ArrayIndexOutOfBoundsException
			// when the last name has no value after it.
			for (int i = 0; i < params.length; i += 2) put(params[i], params[i + 1]);
		}});
		// The answer arrives on another thread and is delivered through the main looper, which
		// waitFor keeps running.
		waitFor(() -> UserLoginManager.isLogged(context));
	}

	/** The demo user logged in, on the sample cloud database made current (which starts its first sync). */
	public static Database loginDemo(Context context) {
		login(context, "email", "demo@example.com", "password", "demo");
		DatabaseManager.setCurrentDatabase(context, "demo_cloud");
		return DatabaseManager.getCurrentDatabaseNN(context);
	}

	/** loginDemo, once the first sync of the sample cloud database has come. */
	public static Database loginDemoSynced(Context context) {
		Database database = loginDemo(context);
		// A non-null last-sync value is the sign that the first sync has finished for this
		// database.
		waitFor(() -> database.getLastSync(context) != null);
		return database;
	}

	/** Runs the main looper until the condition holds (web-service answers come from a thread). */
	public static void waitFor(BooleanSupplier condition) {
		// The limit is 15 s of wall time. Each round runs only the main-looper messages that are
		// already due, then sleeps 10 ms so the worker threads can move on.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** Runs the main looper, moving its clock 10 ms a round, until the condition holds (for work that waits on delayed messages). */
	public static void waitAdvancing(BooleanSupplier condition) throws InterruptedException {
		// The sleep in the update clause only runs after a failed check. Each round moves the
		// looper clock 10 ms ahead, so a message delayed by 200 ms comes due after about 20
		// rounds, within a 30 s wall-clock limit.
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
	}

	/** Robolectric registers the manifest's providers without creating them; Picasso needs its own. */
	protected static void setupPicasso() {
		Robolectric.setupContentProvider(PicassoProvider.class);
	}

	/** Clicks the view, then runs what the click posted. */
	protected static void click(View view) {
		// performClick runs the listener synchronously; the idle then runs whatever the listener
		// posted to the main looper.
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Clicks the activity's view with the given id, then runs what the click posted. */
	protected static void click(Activity activity, int id) {
		click(activity.findViewById(id));
	}

	/** Presses the given button of the AlertDialog shown last, then runs what it posted. */
	protected static void clickButton(int which) {
		// Expects the latest dialog to be an androidx AlertDialog; the button constants are
		// DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL.
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which));
	}

	/** The text of the dialog's message. */
	public static String message(Dialog dialog) {
		// The framework's message view; a dialog without one gives a null view, and calling
		// getText on it throws.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** The first view of the given class in the tree, the view itself included, depth first. */
	protected static <T extends View> T find(View view, Class<T> cls) {
		// A pre-order search: a matching parent is returned before any of its children, and the
		// first match in child order wins.
		if (cls.isInstance(view)) return cls.cast(view);
		// The loop condition stops at once for leaf views, so only ViewGroups are descended into.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), cls);
			if (found != null) return found;
		}
		// Reached when neither the view nor anything below it matches.
		return null;
	}

	/** The text of the first TextView in the tree, depth first. */
	protected static String firstText(View view) {
		TextView text = find(view, TextView.class);
		// Returns null when the tree holds no TextView, rather than failing.
		return text == null ? null : text.getText().toString();
	}

	/** ContentValues of the given names and values, as strings (null stays null). */
	public static ContentValues cv(Object... kv) {
		ContentValues c = new ContentValues();
		// Keys must be Strings, or the cast throws. Values go in as text, so cv("qta", 2.0) stores
		// "2.0", while a null value is kept as a null column value.
		for (int i = 0; i < kv.length; i += 2) c.put((String) kv[i], kv[i + 1] == null ? null : String.valueOf(kv[i + 1]));
		return c;
	}

	/** Shows the module (not trashed, no archive) in the host's R.id.content, a bare frame made on the first call. */
	public static ModuloFragment showModulo(AppCompatActivity host, ContentValues modulo, boolean asList) {
		// A second call finds the frame already there and reuses it, so only the fragment inside
		// it changes.
		if (host.findViewById(R.id.content) == null) {
			FrameLayout container = new FrameLayout(host);
			container.setId(R.id.content);
			host.setContentView(container);
		}
		ModuloFragment fragment = ModuloFragment.newInstance(modulo, asList, false, 0);
		// commitNow attaches the fragment synchronously, so its view exists on return; the idle
		// lets any loading it posted fill the list.
		host.getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commitNow();
		ShadowLooper.idleMainLooper();
		return fragment;
	}
}
