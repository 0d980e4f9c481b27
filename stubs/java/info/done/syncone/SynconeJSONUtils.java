/*
 * Stand-in for the maker's SQLite data and sync library (info.done.syncone), written from its
 * callers: JSON helpers.
 */
package info.done.syncone;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

public class SynconeJSONUtils {

	/** Never null: blank or invalid text gives an empty object. */
	public static JSONObject parseJSONObject(String json) {
		if (json != null && !json.trim().isEmpty()) {
			try {
				return new JSONObject(json);
			} catch (JSONException ignored) {
			}
		}
		return new JSONObject();
	}

	/** true, a non-zero number, or the text "true"/a non-zero number. */
	public static boolean optTruthy(JSONObject json, String key) {
		Object o = json == null ? null : json.opt(key);
		if (o instanceof Boolean) return (Boolean) o;
		if (o instanceof Number) return ((Number) o).doubleValue() != 0;
		return o instanceof String && ("true".equalsIgnoreCase((String) o) || SynconeCampo.objToDouble(o) != 0);
	}

	public static JSONObject toJSONObject(ContentValues cv) {
		JSONObject o = new JSONObject();
		for (String key : cv.keySet()) {
			try {
				Object v = cv.get(key);
				o.put(key, v == null ? JSONObject.NULL : v instanceof byte[] ? new String((byte[]) v) : v);
			} catch (JSONException ignored) {
			}
		}
		return o;
	}
}
