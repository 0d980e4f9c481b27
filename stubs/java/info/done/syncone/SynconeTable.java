/*
 * Stand-in for the maker's SQLite data and sync library (info.done.syncone), written from its
 * callers: a user table, from its so_tables row.
 */
package info.done.syncone;

import android.content.ContentValues;

import org.json.JSONObject;

public class SynconeTable {

	/** A computed field: key "[field]" and the expression that gives its value. */
	public static class Espressione {
		private final String key;
		private final String exp;

		public Espressione(String key, String exp) {
			this.key = key;
			this.exp = exp;
		}

		public String getKey() { return key; }
		public String getExp() { return exp; }
	}

	private final ContentValues row;

	public SynconeTable(ContentValues row) {
		this.row = row == null ? new ContentValues() : row;
	}

	public String getNomeTabella() {
		return row.getAsString("tablename");
	}

	public String getEtichetta() {
		String label = row.getAsString("tablelabel");
		return label == null || label.trim().isEmpty() ? getNomeTabella() : label;
	}

	/** The label of the "new" button: the param "newlabel", else the table label. */
	public String getEtichettaNuovo() {
		String label = getParametriOrEmpty().optString("newlabel", "");
		return label.trim().isEmpty() ? getEtichetta() : label;
	}

	public JSONObject getParametriOrEmpty() {
		return SynconeJSONUtils.parseJSONObject(row.getAsString("param"));
	}

	public long getPermessiVisualizzazione() {
		Long l = row.getAsLong("displayable");
		return l == null ? 0 : l;
	}

	public long getPermessiEditazione() {
		Long l = row.getAsLong("editable");
		return l == null ? 0 : l;
	}
}
