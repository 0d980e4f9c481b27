/*
 * Looks up one so_forms row of the current database by gguid, opening the database only around the
 * lookup, and returns null when there is no current database or the gguid is blank.
 */
package info.done.nios4.home;

import android.content.ContentValues;
import android.content.Context;

import info.done.nios4.master.DatabaseManager;
import info.done.syncone.Syncone;

import org.apache.commons.lang3.StringUtils;

public final class HomeUtils {

  private HomeUtils() {
  }

  /**
   * The module (so_forms row) of the current database with this gguid, or null when there is no
   * current database or no such module.
   */
  public static ContentValues findModulo(Context context, String moduloGguid) {
    final Syncone syncone = DatabaseManager.getCurrentSyncone(context);
    if (syncone == null || StringUtils.isBlank(moduloGguid)) {
      return null;
    }
    // The flag says whether this call did the opening, so the finally block closes only what it
    // opened and leaves an earlier open as it was.
    final boolean opened = syncone.openDatabase();
    try {
      return syncone.modelForTable("so_forms", moduloGguid);
    } finally {
      if (opened) {
        syncone.closeDatabase();
      }
    }
  }
}
