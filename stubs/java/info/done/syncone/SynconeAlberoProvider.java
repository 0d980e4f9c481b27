/*
 * Stand-in for the maker's SQLite data and sync library (info.done.syncone), written from its
 * callers: trees (fields of type 22).
 */
package info.done.syncone;

import java.util.ArrayList;
import java.util.List;

public class SynconeAlberoProvider {

	public static class Node {
		private final String gguid;
		private final List<Node> children;

		public Node(String gguid, List<Node> children) {
			this.gguid = gguid;
			this.children = children;
		}

		public String getGguid() { return gguid; }

		/** Every node below this one. */
		public List<Node> getDescendants() {
			List<Node> all = new ArrayList<>();
			for (Node child : children) {
				all.add(child);
				all.addAll(child.getDescendants());
			}
			return all;
		}
	}
}
