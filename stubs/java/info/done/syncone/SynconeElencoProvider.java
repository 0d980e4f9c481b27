/*
 * Stand-in for the maker's SQLite data and sync library (info.done.syncone), written from its
 * callers: value lists (so_lists, listvalue = [{"v": value, "c": colour}]).
 */
package info.done.syncone;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SynconeElencoProvider {

	public static class Item {
		private final String value;
		private final int color;

		Item(String value, int color) {
			this.value = value;
			this.color = color;
		}

		public String getValue() { return value; }
		public int getColor() { return color; }
	}

	private static final SynconeElencoProvider INSTANCE = new SynconeElencoProvider();

	public static SynconeElencoProvider get() {
		return INSTANCE;
	}

	/** The list linked to a list field: its param glist. */
	public String elencoGguidForNomeCampo(Context context, String field, String table) {
		Syncone syncone = Syncone.current;
		if (syncone == null) return null;
		ContentValues f = Syncone.getFirst(syncone.modelForTable("so_fields", new String[]{"param"}, null,
				"tablename = ? COLLATE NOCASE AND fieldname = ? COLLATE NOCASE", new String[]{table, field}));
		String glist = f == null ? "" : SynconeJSONUtils.parseJSONObject(f.getAsString("param")).optString("glist", "");
		return glist.isEmpty() ? null : glist;
	}

	public List<Item> listForElenco(Context context, String gguid) {
		Syncone syncone = Syncone.current;
		return syncone == null ? null : listForElencoRecord(syncone.modelForTable("so_lists", gguid));
	}

	/** null for a null row. */
	public static List<Item> listForElencoRecord(ContentValues row) {
		return row == null ? null : items(row.getAsString("listvalue"));
	}

	/** The states of a document-state field: its param "states", [{"v", "c"}]. */
	public static List<Item> listForStatoDocumento(SynconeCampo campo) {
		JSONArray states = campo.getJsonParametriOrEmpty().optJSONArray("states");
		return items(states == null ? null : states.toString());
	}

	private static List<Item> items(String json) {
		List<Item> items = new ArrayList<>();
		try {
			JSONArray a = new JSONArray(json == null ? "[]" : json);
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.optJSONObject(i);
				if (o != null) items.add(new Item(o.optString("v"), o.optInt("c", 0)));
			}
		} catch (JSONException ignored) {
		}
		return items;
	}

	public static Item itemForElencoByValore(List<Item> items, String value) {
		for (Item item : items) {
			if (item.getValue().equals(value)) return item;
		}
		return null;
	}
}
