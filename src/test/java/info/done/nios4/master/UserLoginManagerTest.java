/*
 * Feeds UserLoginManager.update with login responses parsed from JSON, and watches two things: the
 * UserLoginChanged events posted on the default EventBus, and the cloud list and current database
 * that DatabaseManager keeps. Each test registers this instance before and unregisters it after,
 * so `events` only ever holds posts from the running test. The tests cover which tokens count as
 * logged in or anonymous, that a repeat login by the same user posts nothing, how an email change
 * treats the current database, and what logout clears.
 */
package info.done.nios4.master;

import android.content.Context;

import com.google.gson.Gson;

import info.done.nios4.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Session rules of UserLoginManager, with the database list that DatabaseManager keeps. */
@RunWith(RobolectricTestRunner.class)
public class UserLoginManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Every UserLoginChanged received while registered, in order; tests clear it before the step
	 * they measure.
	 */
	private final List<Object> events = new ArrayList<>();

	@Before
	public void register() {
		// Without the matching unregister in the After method, the default bus would keep this
		// instance and deliver later tests' events to it.
		EventBus.getDefault().register(this);
	}

	@After
	public void unregister() {
		EventBus.getDefault().unregister(this);
	}

	@Subscribe
	public void on(UserLoginManager.UserLoginChanged event) {
		events.add(event);
	}

	/**
	 * Builds the JSON by hand and parses it with Gson into the same LoginResponse type update
	 * takes. For example, ("t1", "x", "a", "b") gives two db entries, each with name and label
	 * equal to the name and size "0". Commas go only between entries, since the builder is empty
	 * before the first.
	 */
	private static UserLoginManager.LoginResponse response(String token, String email, String... databases) {
		StringBuilder db = new StringBuilder();
		for (String name : databases) {
			db.append(db.length() > 0 ? "," : "").append("{\"name\":\"").append(name).append("\",\"label\":\"").append(name).append("\",\"size\":\"0\"}");
		}
		String json = "{\"user\":{\"token\":\"" + token + "\",\"email\":\"" + email + "\"},\"db\":[" + db + "]}";
		return new Gson().fromJson(json, UserLoginManager.LoginResponse.class);
	}

	@Test
	public void storedUserAndAnonymous() {
		UserLoginManager.update(context, response("", "nobody@example.com"));
		// An empty token counts as not logged in, even though a user and email are stored.
		assertFalse("a user with no token is not logged", UserLoginManager.isLogged(context));

		// Only the token equal to config_anonymous_token makes the user both logged in and
		// anonymous; a later update with another token clears the anonymous state.
		UserLoginManager.update(context, response(context.getString(R.string.config_anonymous_token), "anonymous@example.com", "a"));
		assertTrue(UserLoginManager.isLogged(context));
		assertTrue(UserLoginManager.isAnonymous(context));

		UserLoginManager.update(context, response("t1", "demo@example.com", "a"));
		assertEquals("demo@example.com", UserLoginManager.getUser(context).email);
		assertFalse(UserLoginManager.isAnonymous(context));
	}

	@Test
	public void sameUserAgainIsNoLoginChange() {
		UserLoginManager.update(context, response("t1", "demo@example.com", "a"));
		// Events from the first login are dropped, so only the second update's posts are checked.
		events.clear();
		// Same email and token with one more database: no login change event, yet the cloud list
		// is replaced and now holds two entries.
		UserLoginManager.update(context, response("t1", "demo@example.com", "a", "b"));
		assertTrue(events.isEmpty());
		assertEquals(2, DatabaseManager.getDatabasesCloudWithFilter(context).size());
	}

	@Test
	public void changeOfEmailKeepsTheCurrentDatabaseOnlyIfTheNewUserHasIt() {
		UserLoginManager.update(context, response("t1", "first@example.com", "shared", "own"));
		DatabaseManager.setCurrentDatabase(context, "shared");
		// The new email's list still has "shared", so the current database survives the switch.
		UserLoginManager.update(context, response("t2", "second@example.com", "shared"));
		assertEquals("shared", DatabaseManager.getCurrentDatabase(context).name);

		DatabaseManager.setCurrentDatabase(context, "shared");
		// The third user's list lacks "shared", so the current database is cleared to null.
		UserLoginManager.update(context, response("t3", "third@example.com", "other"));
		assertNull(DatabaseManager.getCurrentDatabase(context));
	}

	@Test
	public void aLoginPrefersItsCloudDatabaseAndLogoutForgetsItButNotTheLocalOnes() {
		Database local = new Database();
		local.name = "local_1";
		DatabaseManager.addDatabaseLocal(context, local);
		DatabaseManager.setCurrentDatabase(context, "local_1");
		UserLoginManager.update(context, response("t1", "demo@example.com", "a"));
		// Although the local database was the last one used, choosing after this login picks the
		// single cloud database.
		DatabaseManager.setCurrentDatabaseLastUsedOrAny(context);
		assertEquals("the one cloud database, not the local one used last", "a", DatabaseManager.getCurrentDatabase(context).name);
		events.clear();

		// Logout posts exactly one event, empties the cloud list and clears the current database.
		// The local database stays listed, so the next choice falls back to it.
		UserLoginManager.logout(context);
		assertFalse(UserLoginManager.isLogged(context));
		assertEquals(1, events.size());
		assertTrue(DatabaseManager.getDatabasesCloudWithFilter(context).isEmpty());
		assertNull(DatabaseManager.getCurrentDatabase(context));
		DatabaseManager.setCurrentDatabaseLastUsedOrAny(context);
		assertEquals("local_1", DatabaseManager.getCurrentDatabase(context).name);
	}
}
