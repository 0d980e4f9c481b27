/*
 * Stand-in for the maker's SQLite data and sync library (info.done.syncone), written from its
 * callers: one sync of a cloud database with the stand-in sync web service.
 */
package info.done.syncone;

import android.content.Context;
import android.net.Uri;

import info.done.nios4.master.Database;

import org.json.JSONObject;

class SynconeSync {

	private final Syncone syncone;

	SynconeSync(Syncone syncone) {
		this.syncone = syncone;
	}

	void run() {
	}

	/** The logged-in user as the program keeps it (preferences USER_LOGIN_MANAGER, "user"). */
	static JSONObject loggedUser(Context context) {
		return SynconeJSONUtils.parseJSONObject(context.getSharedPreferences("USER_LOGIN_MANAGER", Context.MODE_PRIVATE).getString("user", null));
	}

	static String loggedEmail(Context context) {
		return loggedUser(context).optString("email", null);
	}

	/** The string resource config_sync_url (the sync web service), plus the command and the database. */
	static Uri.Builder prepareURL(Context context, Database database, String command) {
		int id = context.getResources().getIdentifier("config_sync_url", "string", context.getPackageName());
		JSONObject user = loggedUser(context);
		return Uri.parse(context.getString(id)).buildUpon().appendPath(command)
				.appendQueryParameter("db", database.name)
				.appendQueryParameter("email", user.optString("email", ""))
				.appendQueryParameter("token", user.optString("token", ""));
	}
}
