/*
 * Stand-in for the maker's SQLite data and sync library (info.done.syncone), written from its
 * callers: constants (so_constant) used in expressions as $key.
 */
package info.done.syncone;

import android.content.ContentValues;

public class SynconeCostantiProvider {

	private static final SynconeCostantiProvider INSTANCE = new SynconeCostantiProvider();

	public static SynconeCostantiProvider get() {
		return INSTANCE;
	}

	/** The value of the constant key (with or without its leading $), or null. */
	public Object getValoreCostante(Syncone syncone, String key) {
		String k = key != null && key.startsWith("$") ? key.substring(1) : key;
		ContentValues cv = Syncone.getFirst(syncone.modelForTable("so_constant", new String[]{"constantvalue"}, null,
				"eli = 0 AND constantkey = ? COLLATE NOCASE", new String[]{k == null ? "" : k}));
		return cv == null ? null : cv.get("constantvalue");
	}
}
