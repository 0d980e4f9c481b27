/*
 * Stand-in for the maker's SQLite data and sync library (info.done.syncone), written from its
 * callers: the users of a database (so_users, so_local_users for local databases).
 */
package info.done.syncone;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class SynconeUsersProvider {

	public static class User {
		public int id;
		public String email;
		public long category;
		public String displayName;
		public String initials;
		public boolean easy;

		User(ContentValues row) {
			id = row.getAsInteger("id") == null ? 0 : row.getAsInteger("id");
			email = row.getAsString("username");
			category = row.getAsLong("categories") == null ? 0 : row.getAsLong("categories");
			JSONObject params = SynconeJSONUtils.parseJSONObject(row.getAsString("params"));
			displayName = params.optString("display_name", email);
			initials = params.optString("initials", email == null || email.isEmpty() ? "" : email.substring(0, 1).toUpperCase());
			easy = SynconeJSONUtils.optTruthy(params, "easy");
		}
	}

	public static List<User> getUsersAll(Syncone syncone) {
		List<User> users = new ArrayList<>();
		for (ContentValues row : syncone.modelForTable(table(syncone), null, "id", true, "eli = 0", null)) users.add(new User(row));
		return users;
	}

	public static User getUserByEmail(Syncone syncone, String email) {
		return first(syncone, "username = ? COLLATE NOCASE", email);
	}

	/** By display name, else by email. */
	public static User getUserByLabel(Syncone syncone, String label) {
		for (User u : getUsersAll(syncone)) {
			if (u.displayName.equalsIgnoreCase(label)) return u;
		}
		return getUserByEmail(syncone, label);
	}

	private static User first(Syncone syncone, String where, String arg) {
		ContentValues row = Syncone.getFirst(syncone.modelForTable(table(syncone), null, null, "eli = 0 AND " + where, new String[]{arg == null ? "" : arg}));
		return row == null ? null : new User(row);
	}

	private static String table(Syncone syncone) {
		return syncone.getDatabase().local ? "so_local_users" : "so_users";
	}

	/** The labels of the users whose ids are in uta ("3|7"): initials when short, else names. */
	public static String getLabelsForUTA(List<User> users, String uta, boolean initials) {
		List<String> ids = Arrays.asList((uta == null ? "" : uta).split("\\|"));
		StringBuilder sb = new StringBuilder();
		for (User u : users) {
			if (ids.contains(String.valueOf(u.id))) sb.append(sb.length() > 0 ? ", " : "").append(initials ? u.initials : u.displayName);
		}
		return sb.toString();
	}

	/** Records assigned (uta) to one of the users; no filter for a null or empty list. */
	public static String getFilterExpressionSQL(List<Integer> userIds) {
		if (userIds == null || userIds.isEmpty()) return "1";
		StringBuilder sb = new StringBuilder();
		for (Integer id : userIds) {
			sb.append(sb.length() > 0 ? " OR " : "").append("('|' || uta || '|') LIKE '%|").append(id.intValue()).append("|%'");
		}
		return sb.toString();
	}
}
