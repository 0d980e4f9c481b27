/*
 * Stand-in for the maker's SQLite data and sync library (info.done.syncone), written from its
 * callers: texts stored in the database (labels, expressions) translated to the device language.
 */
package info.done.syncone;

import android.content.ContentValues;
import android.content.Context;

import java.util.Locale;

public class SynconeTranslations {

	private static final SynconeTranslations INSTANCE = new SynconeTranslations();

	public static SynconeTranslations get() {
		return INSTANCE;
	}

	/**
	 * The translation of text for the device language from the current database's table
	 * so_translations (msgid, lang, msgstr), when it has one; otherwise text unchanged.
	 */
	public String map(Context context, String text) {
		Syncone syncone = Syncone.current;
		if (text == null || text.isEmpty() || syncone == null) return text;
		ContentValues cv = Syncone.getFirst(syncone.modelForTable("so_translations", null, null,
				"eli = 0 AND msgid = ? AND lang = ? COLLATE NOCASE", new String[]{text, Locale.getDefault().getLanguage()}));
		return cv == null || cv.getAsString("msgstr") == null ? text : cv.getAsString("msgstr");
	}
}
