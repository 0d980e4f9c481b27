/*
 * Stand-in for the maker's SQLite data and sync library (info.done.syncone), written from its
 * callers: the events it posts on the default EventBus.
 */
package info.done.syncone;

import java.util.Collection;
import java.util.LinkedHashSet;

public class SynconeEvents {

	/** Data changed (after a sync or a local save): the names of the changed tables. */
	public static class DidUpdate {
		private final Collection<String> tablesNames = new LinkedHashSet<>();

		public Collection<String> getTablesNames() {
			return tablesNames;
		}

		public boolean didUpdateTable(String table) {
			for (String t : tablesNames) {
				if (t.equalsIgnoreCase(table)) return true;
			}
			return false;
		}
	}
}
