/*
 * Stand-in for the maker's SQLite data and sync library (info.done.syncone), written from its
 * callers: TIDs (local time as the number yyyyMMddHHmmss), gguids, records built from so_fields.
 */
package info.done.syncone;

import android.content.ContentValues;

import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

public class SynconeUtils {

	/** The standard columns every record has, with their field types. */
	static final Object[][] STD_FIELDS = {{"gguid", 0}, {"tid", 18}, {"ut", 0}, {"uta", 0}, {"eli", 9}, {"arc", 9}, {"gguidp", 0}, {"tap", 0}, {"ind", 9}};

	public static long getTidNow() {
		return getTidFromDate(new Date());
	}

	public static long getTidFromDate(Date date) {
		return tid(Calendar.getInstance(), date);
	}

	public static long getTidFromDateUTC(Date date) {
		return tid(Calendar.getInstance(TimeZone.getTimeZone("UTC")), date);
	}

	private static long tid(Calendar c, Date date) {
		c.setTime(date);
		return c.get(Calendar.YEAR) * 10000000000L + (c.get(Calendar.MONTH) + 1) * 100000000L + c.get(Calendar.DAY_OF_MONTH) * 1000000L
				+ c.get(Calendar.HOUR_OF_DAY) * 10000L + c.get(Calendar.MINUTE) * 100L + c.get(Calendar.SECOND);
	}

	/** The inverse of getTidFromDate; never null (0 gives a date far in the past). */
	public static Date getDateFromTid(long tid) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set((int) (tid / 10000000000L), (int) (tid / 100000000L % 100) - 1, (int) (tid / 1000000L % 100),
				(int) (tid / 10000L % 100), (int) (tid / 100L % 100), (int) (tid % 100));
		return c.getTime();
	}

	public static String randomGguid() {
		return UUID.randomUUID().toString();
	}

	/** The next value of the ind ordering column: max + 1. */
	public static int getNextInd(Syncone syncone, String table) {
		ContentValues cv = Syncone.getFirst(syncone.modelForQuery("SELECT MAX(ind) AS m FROM `" + table + "`"));
		return cv == null || cv.getAsInteger("m") == null ? 1 : cv.getAsInteger("m") + 1;
	}

	/** fieldname to {fieldtype, param, style}, as Operazionale reads it. */
	public static Map<String, Map<String, Object>> buildFormatInfo(Collection<ContentValues> fields) {
		Map<String, Map<String, Object>> info = new HashMap<>();
		for (ContentValues f : fields) {
			Map<String, Object> m = new HashMap<>();
			m.put("fieldtype", f.getAsInteger("fieldtype") == null ? 0 : f.getAsInteger("fieldtype"));
			m.put("param", SynconeJSONUtils.parseJSONObject(f.getAsString("param")));
			m.put("style", SynconeJSONUtils.parseJSONObject(f.getAsString("style")));
			info.put(f.getAsString("fieldname"), m);
		}
		return info;
	}

	public static Map<String, SynconeCampo> buildRecord(String gguid, List<ContentValues> fields, ContentValues values, SynconeCampo.Owner owner) {
		Map<String, Object> map = new HashMap<>();
		if (values != null) {
			for (String k : values.keySet()) map.put(k, values.get(k));
		}
		return buildRecord(gguid, fields, map, owner, false, null);
	}

	/**
	 * One campo per standard column, per field (with the companion columns of its type) and per
	 * other key of values. The last two arguments are false and null at every call site and change
	 * nothing here.
	 */
	public static Map<String, SynconeCampo> buildRecord(String gguid, List<ContentValues> fields, Map<String, Object> values, SynconeCampo.Owner owner, boolean unused, Object unused2) {
		Map<String, SynconeCampo> record = new LinkedHashMap<>();
		String table = null;
		for (ContentValues f : fields) {
			SynconeCampo campo = new SynconeCampo(f, values.get(f.getAsString("fieldname")), owner, gguid);
			table = campo.getNomeTabella();
			record.put(campo.getNomeCampo(), campo);
			String name = campo.getNomeCampo();
			int type = campo.getTipoCampo();
			for (String c : Syncone.companions(type, name)) {
				record.put(c, new SynconeCampo(table, c, Syncone.isCoordinate(c) ? 10 : 0, values.get(c), owner, gguid));
			}
		}
		for (Object[] std : STD_FIELDS) {
			String name = (String) std[0];
			if (!record.containsKey(name)) record.put(name, new SynconeCampo(table, name, (Integer) std[1], values.get(name), owner, gguid));
		}
		record.get("gguid").setObj(gguid);
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (!record.containsKey(e.getKey())) record.put(e.getKey(), new SynconeCampo(table, e.getKey(), 0, e.getValue(), owner, gguid));
		}
		return record;
	}

	/** {fieldname: value} of each campo. */
	public static ContentValues recordToContentValues(Collection<SynconeCampo> campi) {
		ContentValues cv = new ContentValues();
		for (SynconeCampo c : campi) {
			Syncone.put(cv, c.getNomeCampo(), c.getObj());
		}
		return cv;
	}

	public static LatLng getLatLng(ContentValues row, String latField, String lngField) {
		if (row == null || row.get(latField) == null || row.get(lngField) == null) return null;
		try {
			return position(Double.parseDouble(row.getAsString(latField)), Double.parseDouble(row.getAsString(lngField)));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** From the companions lat_/lng_ of the field, else from its JSON {"lat","lng"} (or dat_'s). */
	public static LatLng getLatLng(ContentValues row, String field) {
		LatLng ll = getLatLng(row, "lat_" + field, "lng_" + field);
		if (ll != null || row == null) return ll;
		for (String key : new String[]{field, "dat_" + field}) {
			JSONObject o = SynconeJSONUtils.parseJSONObject(row.getAsString(key));
			if (o.has("lat") && o.has("lng")) return position(o.optDouble("lat"), o.optDouble("lng"));
		}
		return null;
	}

	/** 0,0 is what a record saved without a position (or with an address not found) holds: no position. */
	private static LatLng position(double lat, double lng) {
		return lat == 0 && lng == 0 ? null : new LatLng(lat, lng);
	}
}
