/*
 * Stand-in for the maker's SQLite data and sync library (info.done.syncone), written from its
 * callers: one sync of a cloud database with the stand-in sync web service. It uploads the queued
 * files, sends the records written since the last sync (tid) and the deletions (so_killed) in the
 * layout of export/ExportSynconeDatabase's sync_box, applies what the server changed since the
 * last sync (syncno), then updates the status and posts SynconeEvents.DidUpdate.
 */
package info.done.syncone;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import info.done.nios4.master.Database;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SynconeSync {

	private final Syncone syncone;

	SynconeSync(Syncone syncone) {
		this.syncone = syncone;
	}

	/** false when the server could not be reached or refused. */
	boolean run() {
		try {
			Context context = syncone.getContext();
			SQLiteDatabase db = syncone.getSQLiteDatabase();
			long start = SynconeUtils.getTidNow();
			long lastTid = syncone.getStatusTidInternal();
			String lastSyncno = syncone.getStatus("syncno");

			// Files first, so that the records that name them find them on the server.
			SynconeFileManager fm = SynconeFileManager.get(context, syncone.getDatabase());
			for (ContentValues q : SynconeFileManager.getUploadQueue(syncone)) {
				String gguid = q.getAsString("gguidfile");
				File file = fm.getFileForGGUID(gguid);
				if (file != null && file.exists()) {
					JSONObject r = post(syncone.prepareURL("file_upload").appendQueryParameter("gguid", gguid), FileUtils.readFileToByteArray(file));
					if (!"OK".equals(r.optString("result"))) return false;
				}
				db.delete("so_fm_queue", "gguidfile = ?", new String[]{gguid});
			}

			JSONArray box = new JSONArray();
			List<String> tables = new ArrayList<>();
			// The system tables travel with the data, but for the device's own users
			for (String[] t : Syncone.SYSTEM_TABLES) if (!t[0].equals("so_local_users")) tables.add(t[0]);
			for (ContentValues t : syncone.modelForTable("so_tables", new String[]{"tablename"}, null, null, null)) tables.add(t.getAsString("tablename"));
			for (String table : tables) {
				for (ContentValues row : syncone.modelForTable(table, null, null, "tid >= ?", new String[]{String.valueOf(lastTid)})) {
					box.put(entry(table, row.getAsString("gguid"), row.getAsLong("tid"), "insert", row));
				}
			}
			long killedUpTo = 0;
			for (ContentValues k : syncone.modelForTable("so_killed", new String[]{"rowid AS r", "tablename", "gguid", "tid"}, null, null, null)) {
				box.put(entry(k.getAsString("tablename"), k.getAsString("gguid"), k.getAsLong("tid"), "delete", null));
				killedUpTo = Math.max(killedUpTo, k.getAsLong("r"));
			}

			JSONObject request = new JSONObject();
			request.put("syncno", lastSyncno == null ? 0 : Long.parseLong(lastSyncno));
			request.put("sync_box", box);
			JSONObject reply = post(syncone.prepareURL("sync"), request.toString().getBytes(StandardCharsets.UTF_8));
			if (!"OK".equals(reply.optString("result"))) return false;

			SynconeEvents.DidUpdate event = new SynconeEvents.DidUpdate();
			db.beginTransaction();
			try {
				JSONArray in = reply.optJSONArray("sync_box");
				for (int i = 0; in != null && i < in.length(); i++) {
					JSONObject e = in.getJSONObject(i);
					apply(db, e);
					event.getTablesNames().add(e.getString("tablename"));
				}
				db.delete("so_killed", "rowid <= ?", new String[]{String.valueOf(killedUpTo)});
				syncone.setStatus(db, "tid", String.valueOf(start));
				syncone.setStatus(db, "syncno", String.valueOf(reply.optLong("syncno")));
				syncone.setStatus(db, "settings", reply.optJSONObject("data") == null ? "{}" : reply.optJSONObject("data").toString());
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			EventBus.getDefault().post(event);
			return true;
		} catch (IOException | JSONException | RuntimeException e) {
			return false;
		}
	}

	private static JSONObject entry(String table, String gguid, Long tid, String command, ContentValues row) throws JSONException {
		JSONObject e = new JSONObject();
		e.put("gguid", gguid);
		e.put("tid", tid == null ? 0 : tid);
		e.put("tablename", table);
		e.put("command", command);
		if (row != null) {
			e.put("eli", row.getAsLong("eli"));
			e.put("arc", row.getAsLong("arc"));
			e.put("ut", row.getAsString("ut"));
			e.put("uta", row.getAsString("uta"));
			e.put("cvalues", SynconeJSONUtils.toJSONObject(row).toString());
		}
		return e;
	}

	/** Writes one record from the server, making its table and columns when they are missing. */
	private static void apply(SQLiteDatabase db, JSONObject e) throws JSONException {
		String table = e.getString("tablename");
		String gguid = e.getString("gguid");
		if (!table.matches("\\w+")) return;
		Syncone.createUserTable(db, table);
		if (!"insert".equals(e.getString("command"))) {
			db.delete("`" + table + "`", "gguid = ?", new String[]{gguid});
			return;
		}
		JSONObject values = new JSONObject(e.getString("cvalues"));
		ContentValues row = new ContentValues();
		for (Iterator<String> it = values.keys(); it.hasNext(); ) {
			String key = it.next();
			Object v = values.get(key);
			Syncone.put(row, key, v == JSONObject.NULL ? null : v);
		}
		row.put("gguid", gguid);
		Syncone.ensureColumns(db, table, row.keySet());
		if (table.equals("so_tables") || table.equals("so_fields")) Syncone.createUserTable(db, row.getAsString("tablename"));
		if (table.equals("so_fields")) {
			Syncone.addColumns(db, row.getAsString("tablename"), row.getAsInteger("fieldtype") == null ? 0 : row.getAsInteger("fieldtype"), row.getAsString("fieldname"));
		}
		if (db.update("`" + table + "`", row, "gguid = ?", new String[]{gguid}) == 0) db.insertOrThrow("`" + table + "`", null, row);
	}

	private static JSONObject post(Uri.Builder url, byte[] body) throws IOException, JSONException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url.build().toString()).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}
			try (InputStream in = conn.getInputStream()) {
				return new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
			}
		} finally {
			conn.disconnect();
		}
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
				.appendQueryParameter("token", user.optString("token", ""));
	}
}
