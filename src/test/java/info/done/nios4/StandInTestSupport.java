package info.done.nios4;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.lorenzostanco.utils.Request;

import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.MasterWS;
import info.done.nios4.master.UserLoginManager;
import info.done.standin.StandInServer;

import org.json.JSONObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests that talk to the stand-in server: starts it on a fresh copy of the sample data. */
public abstract class StandInTestSupport {
	protected static StandInServer server;
	private final List<ActivityController<?>> controllers = new ArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception {
		// the port is the one the settings name: wait while another run holds it
		for (long end = System.currentTimeMillis() + 180000; server == null; ) {
			try {
				server = StandInServer.start(18089, new File("target/standin-test"));
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(500);
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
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
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/** Destroys the activities of the test, so none of them keeps getting events. */
	@After
	public void destroyActivities() {
		for (ActivityController<?> controller : controllers) {
			if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
		}
	}

	protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(controller);
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	/** Launches the activity that the given one started last, with its intent. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T launchNext(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", next != null && next.getComponent().getClassName().equals(expected.getName()));
		return launch(expected, next);
	}

	/** Logs in through the master web service, as LoginActivity does, with the given names and values. */
	public static void login(Context context, String... params) {
		final MasterWS ws = new MasterWS(context, false, false, false);
		ws.addEventListener(new Request.EventListener<JSONObject>() {
			@Override
			public void onSuccess(String method, JSONObject response) {
				UserLoginManager.update(context, new Gson().fromJson(ws.getRawResponse(), UserLoginManager.LoginResponse.class));
			}
		}).request("user_login", new HashMap<String, String>() {{
			for (int i = 0; i < params.length; i += 2) put(params[i], params[i + 1]);
		}});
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
		waitFor(() -> database.getLastSync(context) != null);
		return database;
	}

	/** Runs the main looper until the condition holds (web-service answers come from a thread). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}
}
