/*
 * Stand-in for the maker's SQLite data and sync library (info.done.syncone), written from its
 * callers: a counter of a local database (so_counters: countername, countervalue, counterformat).
 */
package info.done.syncone;

import android.content.ContentValues;

import java.util.Collections;

public class SynconeContatore {

	private final ContentValues row;

	private SynconeContatore(ContentValues row) {
		this.row = row;
	}

	/** null when the database has no counter of that name. */
	public static SynconeContatore load(Syncone syncone, String name) {
		ContentValues row = Syncone.getFirst(syncone.modelForTable("so_counters", null, null, "eli = 0 AND countername = ? COLLATE NOCASE", new String[]{name == null ? "" : name}));
		return row == null ? null : new SynconeContatore(row);
	}

	public void incrementaValore() {
		row.put("countervalue", SynconeCampo.objToLong(row.get("countervalue")) + 1);
	}

	public void save(Syncone syncone) {
		syncone.updateRecords("so_counters", Collections.singletonList(row));
	}

	public String format() {
		return format(row.getAsString("counterformat"), SynconeCampo.objToLong(row.get("countervalue")));
	}

	/** The number in place of the run of # in the format, zero-padded to its length ("FT-####" gives "FT-0042"). */
	public static String format(String format, long number) {
		if (format == null || !format.contains("#")) return (format == null ? "" : format) + number;
		int start = format.indexOf('#');
		int end = start;
		while (end < format.length() && format.charAt(end) == '#') end++;
		return format.substring(0, start) + String.format("%0" + (end - start) + "d", number) + format.substring(end);
	}
}
