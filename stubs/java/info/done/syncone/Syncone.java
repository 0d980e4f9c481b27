/*
 * Stand-in for the maker's SQLite data and sync library (info.done.syncone), written from its
 * callers in this program: one SQLite file per database, queries and writes recorded for sync,
 * the current user and settings, and sync with the stand-in server (stubs/server, SyncService).
 */
package info.done.syncone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Base64;

import info.done.nios4.master.Database;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class Syncone {

	/** System tables and the columns the program reads from them (standard columns come on top). */
	static final String STD_COLUMNS = "gguid TEXT, tid INTEGER DEFAULT 0, ut TEXT, uta TEXT, eli INTEGER DEFAULT 0, arc INTEGER DEFAULT 0, gguidp TEXT, tap TEXT, ind INTEGER DEFAULT 0";
	static final String[][] SYSTEM_TABLES = {
			{"so_tables", "tablename TEXT, tablelabel TEXT, param TEXT, displayable INTEGER DEFAULT 0, editable INTEGER DEFAULT 0, syncno INTEGER DEFAULT 0"},
			{"so_fields", "tablename TEXT, fieldname TEXT, fieldtype INTEGER DEFAULT 0, fieldlabel TEXT, fieldlabel2 TEXT, style TEXT, param TEXT, displayable INTEGER DEFAULT 0, editable INTEGER DEFAULT 0, panel TEXT, viewcolumn INTEGER DEFAULT 0"},
			{"so_scriptslua", "scriptname TEXT, scriptbody TEXT, tablename TEXT, scripttype INTEGER DEFAULT 0, scriptenable INTEGER DEFAULT 0, scriptclient INTEGER DEFAULT 0"},
			{"so_forms", "formname TEXT, tablename TEXT, formtype INTEGER DEFAULT 0, param TEXT, displayable INTEGER DEFAULT 0"},
			{"so_lists", "listname TEXT, listvalue TEXT"},
			{"so_constant", "constantkey TEXT, constantvalue TEXT"},
			{"so_counters", "countername TEXT, countervalue INTEGER DEFAULT 0, counterformat TEXT"},
			{"so_notifications", "notificationtitle TEXT, notificationdescription TEXT, notificationtype INTEGER DEFAULT 0, date INTEGER DEFAULT 0, noticedate INTEGER DEFAULT 0, remindertype INTEGER DEFAULT 0, dateb INTEGER DEFAULT 0, repeat INTEGER DEFAULT 0, datestop INTEGER DEFAULT 0, read INTEGER DEFAULT 0, param TEXT, notificationsystem INTEGER DEFAULT 0"},
			{"so_users", "id INTEGER, username TEXT, categories INTEGER DEFAULT 0, params TEXT"},
			{"so_local_users", "id INTEGER, username TEXT, categories INTEGER DEFAULT 0, params TEXT"},
			{"so_prints", "printname TEXT, printmobile TEXT"},
	};

	/** One handle per database file, shared by every instance and thread, kept open for the process. */
	private static final Map<String, SQLiteDatabase> HANDLES = new HashMap<>();
	static final ExecutorService SYNC_EXECUTOR = Executors.newSingleThreadExecutor(Syncone::daemon);
	/** The database last opened: the lookups that get only a Context use it. */
	static volatile Syncone current;

	private final Context context;
	private final Database database;
	private boolean opened = false;

	/** Background work never keeps the process alive. */
	static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "syncone");
		t.setDaemon(true);
		return t;
	}

	public Syncone(Context context, Database database) {
		this.context = context;
		this.database = database;
	}

	public Context getContext() {
		return context;
	}

	public Database getDatabase() {
		return database;
	}

	public String getDatabaseFileName() {
		return database.name + ".sqlite";
	}

	// Opening and closing

	/** True only when this call opened it for this instance; the one who got true closes it. */
	public synchronized boolean openDatabase() {
		current = this;
		if (opened) return false;
		opened = true;
		return true;
	}

	public synchronized void closeDatabase() {
		opened = false;
	}

	public SQLiteDatabase getSQLiteDatabase() {
		return handle();
	}

	private SQLiteDatabase handle() {
		File file = context.getDatabasePath(getDatabaseFileName());
		String path = file.getAbsolutePath();
		synchronized (HANDLES) {
			SQLiteDatabase db = HANDLES.get(path);
			// A file deleted under an open handle (Database.delete) is opened anew.
			if (db == null || !db.isOpen() || !file.exists()) {
				if (db != null && db.isOpen()) db.close();
				file.getParentFile().mkdirs();
				db = SQLiteDatabase.openOrCreateDatabase(file, null);
				HANDLES.put(path, db);
				createSystemTables(db);
			}
			return db;
		}
	}

	/** (Re)creates the empty system tables; tables already there are kept. */
	public void createDatabase() {
		createSystemTables(handle());
	}

	private static void createSystemTables(SQLiteDatabase db) {
		for (String[] t : SYSTEM_TABLES) {
			db.execSQL("CREATE TABLE IF NOT EXISTS `" + t[0] + "` (" + STD_COLUMNS + ", " + t[1] + ")");
		}
		db.execSQL("CREATE TABLE IF NOT EXISTS so_fm_queue (gguidfile TEXT PRIMARY KEY, filename TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS so_status (k TEXT PRIMARY KEY, v TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS so_killed (tablename TEXT, gguid TEXT, tid INTEGER)");
	}

	// Reading

	public ContentValues modelForTable(String table, String gguid) {
		if (gguid == null) return null;
		return getFirst(modelForTable(table, null, null, "gguid = ?", new String[]{gguid}));
	}

	public List<ContentValues> modelForTable(String table, String[] columns, Map<String, Boolean> ordering, String where, String[] whereArgs) {
		StringBuilder order = new StringBuilder();
		if (ordering != null) {
			for (Map.Entry<String, Boolean> e : ordering.entrySet()) {
				order.append(order.length() > 0 ? ", " : "").append(quote(e.getKey())).append(Boolean.FALSE.equals(e.getValue()) ? " DESC" : " ASC");
			}
		}
		return select(table, columns, where, whereArgs, null, order.toString());
	}

	public List<ContentValues> modelForTable(String table, String[] columns, String orderBy, boolean ascending, String where, String[] whereArgs) {
		return select(table, columns, where, whereArgs, null, orderBy == null ? "" : quote(orderBy) + (ascending ? " ASC" : " DESC"));
	}

	/** The last argument lists the ORDER BY columns, ascending. */
	public List<ContentValues> modelForTable(String table, String[] columns, String where, String[] whereArgs, String groupBy, String[] orderBy) {
		StringBuilder order = new StringBuilder();
		if (orderBy != null) {
			for (String c : orderBy) order.append(order.length() > 0 ? ", " : "").append(quote(c));
		}
		return select(table, columns, where, whereArgs, groupBy, order.toString());
	}

	private List<ContentValues> select(String table, String[] columns, String where, String[] whereArgs, String groupBy, String orderBy) {
		StringBuilder cols = new StringBuilder();
		if (columns != null) {
			Map<String, ContentValues> info = tableInfo(table);
			for (String c : columns) {
				// Plain names that the table lacks are dropped; expressions pass verbatim.
				if (c.matches("\\w+") && !containsIgnoreCase(info, c)) continue;
				cols.append(cols.length() > 0 ? ", " : "").append(quote(c));
			}
		}
		String sql = "SELECT " + (cols.length() > 0 ? cols : "*") + " FROM `" + table + "`"
				+ (where != null && !where.trim().isEmpty() ? " WHERE " + where : "")
				+ (groupBy != null ? " GROUP BY " + groupBy : "")
				+ (orderBy.isEmpty() ? "" : " ORDER BY " + orderBy);
		return query(sql, whereArgs);
	}

	private static String quote(String c) {
		return c.matches("\\w+") ? "`" + c + "`" : c;
	}

	private static boolean containsIgnoreCase(Map<String, ContentValues> info, String name) {
		for (String k : info.keySet()) if (k.equalsIgnoreCase(name)) return true;
		return false;
	}

	public List<ContentValues> modelForQuery(String sql) {
		return query(sql, null);
	}

	/** One ContentValues per row; an SQL error gives an empty list. */
	List<ContentValues> query(String sql, String[] args) {
		List<ContentValues> result = new ArrayList<>();
		try (Cursor c = handle().rawQuery(sql, args)) {
			String[] names = getColumnsNames(c);
			while (c.moveToNext()) result.add(toCV(c, names.length, names));
		} catch (Exception e) {
			result.clear();
		}
		return result;
	}

	/** Physical column name to its PRAGMA table_info row; empty when the table is missing. */
	public Map<String, ContentValues> tableInfo(String table) {
		Map<String, ContentValues> info = new LinkedHashMap<>();
		for (ContentValues cv : query("PRAGMA table_info(`" + table + "`)", null)) {
			info.put(cv.getAsString("name"), cv);
		}
		return info;
	}

	public boolean tableExists(String table) {
		return !query("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ? COLLATE NOCASE", new String[]{table}).isEmpty();
	}

	public boolean fieldExists(String table, String field) {
		return containsIgnoreCase(tableInfo(table), field);
	}

	public static ContentValues getFirst(List<ContentValues> list) {
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	public static String[] getColumnsNames(Cursor cursor) {
		return cursor.getColumnNames();
	}

	public static ContentValues toCV(Cursor cursor, int columnCount, String[] names) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < columnCount; i++) {
			switch (cursor.getType(i)) {
				case Cursor.FIELD_TYPE_INTEGER: cv.put(names[i], cursor.getLong(i)); break;
				case Cursor.FIELD_TYPE_FLOAT: cv.put(names[i], cursor.getDouble(i)); break;
				case Cursor.FIELD_TYPE_BLOB: cv.put(names[i], cursor.getBlob(i)); break;
				case Cursor.FIELD_TYPE_NULL: cv.putNull(names[i]); break;
				default: cv.put(names[i], cursor.getString(i));
			}
		}
		return cv;
	}

	// Writing

	/** Upsert by gguid; stamps tid and ut; keys the table lacks are left out. The sync sends rows by tid. */
	public boolean updateRecords(String table, List<ContentValues> records) {
		final long tid = SynconeUtils.getTidNow();
		final String username = getUserInfo().getAsString("username");
		final Map<String, ContentValues> info = tableInfo(table);
		SQLiteDatabase db = handle();
		db.beginTransaction();
		try {
			for (ContentValues record : records) {
				ContentValues row = new ContentValues();
				for (String key : record.keySet()) {
					if (containsIgnoreCase(info, key)) put(row, key, record.get(key));
				}
				String gguid = record.getAsString("gguid");
				if (gguid == null) gguid = SynconeUtils.randomGguid();
				row.put("gguid", gguid);
				row.put("tid", tid);
				row.put("ut", username);
				if (db.update("`" + table + "`", row, "gguid = ?", new String[]{gguid}) == 0) {
					db.insertOrThrow("`" + table + "`", null, row);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			db.endTransaction();
		}
		postDidUpdate(table);
		return true;
	}

	/** Keeps numbers as numbers (booleans as 1/0), so that they sort and sync as numbers. */
	static void put(ContentValues cv, String key, Object o) {
		if (o == null) cv.putNull(key);
		else if (o instanceof Double || o instanceof Float) cv.put(key, ((Number) o).doubleValue());
		else if (o instanceof Number) cv.put(key, ((Number) o).longValue());
		else if (o instanceof Boolean) cv.put(key, (Boolean) o ? 1L : 0L);
		else if (o instanceof byte[]) cv.put(key, (byte[]) o);
		else cv.put(key, o.toString());
	}

	/** Deletes the records by gguid and records the deletions for the next sync. */
	public boolean killRecords(String table, List<ContentValues> records) {
		final long tid = SynconeUtils.getTidNow();
		SQLiteDatabase db = handle();
		db.beginTransaction();
		try {
			for (ContentValues record : records) {
				String gguid = record.getAsString("gguid");
				if (gguid == null) continue;
				db.delete("`" + table + "`", "gguid = ?", new String[]{gguid});
				if (!database.local) {
					ContentValues k = new ContentValues();
					k.put("tablename", table);
					k.put("gguid", gguid);
					k.put("tid", tid);
					db.insert("so_killed", null, k);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			db.endTransaction();
		}
		postDidUpdate(table);
		return true;
	}

	/** A local save tells the screens showing the table (SynconeEvents.DidUpdate). */
	private static void postDidUpdate(String table) {
		SynconeEvents.DidUpdate event = new SynconeEvents.DidUpdate();
		event.getTablesNames().add(table);
		org.greenrobot.eventbus.EventBus.getDefault().post(event);
	}

	/** Local changes are pending: SynconeAutoSync syncs a little later. */
	public void flagAutoSync() {
		SynconeAutoSync.flag(this);
	}

	/** A user table with the standard columns, and its so_tables row. */
	public boolean createTable(String name) {
		if (name == null || !name.matches("\\w+")) return false;
		createUserTable(handle(), name);
		if (getFirst(modelForTable("so_tables", null, null, "tablename = ? COLLATE NOCASE", new String[]{name})) != null) return true;
		ContentValues t = new ContentValues();
		t.put("tablename", name);
		t.put("tablelabel", name);
		t.put("displayable", Integer.MAX_VALUE);
		t.put("editable", Integer.MAX_VALUE);
		return updateRecords("so_tables", Collections.singletonList(t));
	}

	/** Adds the column (and its companions) and the so_fields row described by model. */
	public boolean createField(String table, String field, int fieldtype, ContentValues model) {
		if (field == null || !field.matches("\\w+") || !tableExists(table)) return false;
		addColumns(handle(), table, fieldtype, field);
		ContentValues f = new ContentValues(model);
		ContentValues existing = getFirst(modelForTable("so_fields", null, null, "tablename = ? COLLATE NOCASE AND fieldname = ? COLLATE NOCASE", new String[]{table, field}));
		if (existing != null) f.put("gguid", existing.getAsString("gguid"));
		f.put("tablename", table);
		f.put("fieldname", field);
		f.put("fieldtype", fieldtype);
		return updateRecords("so_fields", Collections.singletonList(f));
	}

	/** A user table with the standard columns, when it is missing. */
	static void createUserTable(SQLiteDatabase db, String name) {
		db.execSQL("CREATE TABLE IF NOT EXISTS `" + name + "` (" + STD_COLUMNS + ")");
	}

	/** The companion columns of a field of the type: the linked gguid (20, 22), or the position's text and coordinates (24). */
	static String[] companions(int fieldtype, String field) {
		return fieldtype == 20 || fieldtype == 22 ? new String[]{"gguid_" + field}
				: fieldtype == 24 ? new String[]{"dat_" + field, "lat_" + field, "lng_" + field} : new String[0];
	}

	static boolean isCoordinate(String column) {
		return column.startsWith("lat_") || column.startsWith("lng_");
	}

	/** The field's column plus the companion columns of its type. */
	static void addColumns(SQLiteDatabase db, String table, int fieldtype, String field) {
		List<String> names = new ArrayList<>();
		names.add(field + (SynconeCampo.isNumber(fieldtype) ? " NUMERIC" : " TEXT"));
		for (String c : companions(fieldtype, field)) names.add(c + (isCoordinate(c) ? " REAL" : " TEXT"));
		ensureColumns(db, table, names);
	}

	/** Adds the columns ("name" or "name TYPE") that the table lacks. */
	static void ensureColumns(SQLiteDatabase db, String table, Iterable<String> columns) {
		List<String> have = new ArrayList<>();
		try (Cursor c = db.rawQuery("PRAGMA table_info(`" + table + "`)", null)) {
			while (c.moveToNext()) have.add(c.getString(1).toLowerCase());
		}
		for (String column : columns) {
			String n = column.split(" ")[0];
			if (n.matches("\\w+") && !have.contains(n.toLowerCase())) {
				db.execSQL("ALTER TABLE `" + table + "` ADD COLUMN `" + n + "`" + column.substring(n.length()));
				have.add(n.toLowerCase());
			}
		}
	}

	// The user

	/** The user of this database: the so_users row (so_local_users for local ones) of the logged-in email. */
	public ContentValues getUserInfo() {
		String email = SynconeSync.loggedEmail(context);
		ContentValues row = getFirst(modelForTable(database.local ? "so_local_users" : "so_users", null, null,
				"eli = 0 AND username = ? COLLATE NOCASE", new String[]{email == null ? "" : email}));
		ContentValues user = new ContentValues();
		if (row != null) {
			user.put("id", row.getAsInteger("id"));
			user.put("username", row.getAsString("username"));
			user.put("categories", row.getAsLong("categories") == null ? 0L : row.getAsLong("categories"));
			user.put("params", row.getAsString("params"));
		} else {
			// The maker of a local database holds every permission; an unknown cloud user none.
			user.put("id", 0);
			user.put("username", email == null ? "" : email);
			user.put("categories", database.local ? (long) Integer.MAX_VALUE : 0L);
		}
		return user;
	}

	public long getUserPermission() {
		return getUserInfo().getAsLong("categories");
	}

	public boolean isUserAllowed(long mask) {
		return (mask & getUserPermission()) != 0;
	}

	public JSONObject getUserParamsOrEmpty() {
		return SynconeJSONUtils.parseJSONObject(getUserInfo().getAsString("params"));
	}

	public int getUsersCount() {
		ContentValues cv = getFirst(query("SELECT COUNT(*) AS c FROM so_users WHERE eli = 0", null));
		return cv == null ? 0 : cv.getAsInteger("c");
	}

	// Settings and status

	public JSONObject getSynconeSettings() {
		return SynconeJSONUtils.parseJSONObject(getStatus("settings"));
	}

	/** Archives (arc) are in use: the setting ARCHIVI. */
	public boolean hasArchivi() {
		return SynconeJSONUtils.optTruthy(getSynconeSettings(), "ARCHIVI");
	}

	/** The trash (eli = 1) is in use: the setting CESTINO. */
	public boolean hasCestino() {
		return SynconeJSONUtils.optTruthy(getSynconeSettings(), "CESTINO");
	}

	String getStatus(String key) {
		ContentValues cv = getFirst(query("SELECT v FROM so_status WHERE k = ?", new String[]{key}));
		return cv == null ? null : cv.getAsString("v");
	}

	void setStatus(SQLiteDatabase db, String key, String value) {
		ContentValues cv = new ContentValues();
		cv.put("k", key);
		cv.put("v", value);
		db.insertWithOnConflict("so_status", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** TID of the last successful sync, 0 when never. */
	public long getStatusTidInternal() {
		String tid = getStatus("tid");
		return tid == null ? 0 : Long.parseLong(tid);
	}

	/** Date of the last successful sync, null when never. */
	public Date getStatusDateInternal() {
		long tid = getStatusTidInternal();
		return tid == 0 ? null : SynconeUtils.getDateFromTid(tid);
	}

	// Sync

	/** Starts a sync in the background and returns at once. Local databases do not sync. */
	public void sync() {
		if (!database.local) SYNC_EXECUTOR.execute(() -> new SynconeSync(this).run());
	}

	/** The sync web service URL for command, for this database and the logged-in user. */
	public Uri.Builder prepareURL(String command) {
		return SynconeSync.prepareURL(context, database, command);
	}

	/**
	 * Scripts (so_scriptslua.scriptbody) and web-view scripts are stored as Base64 of their UTF-8
	 * text by the stand-in server and the sample data; this undoes it. "" when it is not Base64.
	 */
	public static String decrypt(String text) {
		if (text == null) return "";
		try {
			return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}
}
