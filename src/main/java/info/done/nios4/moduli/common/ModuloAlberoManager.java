/*
 * Lets a list module be filtered by the nodes of a tree field through a side drawer. load reads
 * the field from the module's param, queries the distinct node gguids with their labels, sorts
 * them, and fills the drawer list behind an "all" entry; clear undoes all of that and locks the
 * drawer. Tapping an entry stores the selection and notifies the listener, and
 * setSelectedNodeFromGGUID restores a selection by gguid after a reload. nodes and labels stay
 * parallel, with labels one entry ahead.
 */
package info.done.nios4.moduli.common;

import android.content.ContentValues;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import info.done.nios4.R;
import info.done.nios4.espressioni.Operazionale;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeAlberoProvider;
import info.done.syncone.SynconeJSONUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The tree filter of a list module: a drawer (albero_drawer, list albero_list) beside the content,
 * offering the nodes of the module's tree field (param ALBERO, a type 22 field whose node is kept in
 * gguid_&lt;field&gt;). Picking a node, or "all", tells the listener the field and the node (null =
 * no filter). Without a tree field the drawer stays locked closed.
 */
public class ModuloAlberoManager {

    /**
     * Called on every selection, with a null node both for "all" and for a node that could not be
     * restored.
     */
    public interface Listener {
        void onAlberoNodoSelected(String field, SynconeAlberoProvider.Node node);
    }

    private final DrawerLayout drawer;
    private final ListView list;
    private final Listener listener;

    private String field = null;
    private final List<SynconeAlberoProvider.Node> nodes = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    private SynconeAlberoProvider.Node selectedNode = null;

    public ModuloAlberoManager(View root, View content, Listener listener) {
        this.drawer = root.findViewById(R.id.albero_drawer);
        this.list = root.findViewById(R.id.albero_list);
        this.listener = listener;
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Position 0 is the "all" entry, so list position p maps to nodes index p - 1.
            select(position == 0 ? null : nodes.get(position - 1));
            drawer.closeDrawer(Gravity.END);
        });
        // Starts empty and locked until load finds a tree field.
        clear();
    }

    public void load(Syncone syncone, ContentValues modulo) {
        clear();
        String campo = Operazionale.nomeCampoInChiaveEspressione(SynconeJSONUtils.parseJSONObject(modulo.getAsString("param")).optString("ALBERO"));
        String tablename = modulo.getAsString("tablename");
        // Without a field name, a table name, or a gguid_ column for the field, the drawer stays
        // cleared and locked.
        if (StringUtils.isBlank(campo) || tablename == null || !syncone.tableInfo(tablename).containsKey("gguid_" + campo)) return;
        field = campo;
        List<ContentValues> rows = syncone.modelForTable(tablename, new String[]{"DISTINCT `gguid_" + campo + "` AS g", "`" + campo + "` AS l"}, null, "eli = 0 AND `gguid_" + campo + "` IS NOT NULL AND `gguid_" + campo + "` != ''", null);
        Set<String> seen = new HashSet<>();
        List<String[]> found = new ArrayList<>();
        for (ContentValues row : rows) {
            String g = row.getAsString("g");
            // DISTINCT applies to the gguid and label pair, so one gguid can come back with
            // several labels; only the first row seen for it is kept.
            if (!seen.add(g)) continue;
            // A blank label falls back to the gguid.
            found.add(new String[]{g, StringUtils.defaultIfBlank(row.getAsString("l"), g)});
        }
        // Labels sort ignoring case, so nodes appear alphabetically whatever their capitalisation.
        Collections.sort(found, (a, b) -> a[1].compareToIgnoreCase(b[1]));
        labels.add(list.getContext().getString(R.string.MODULO_ALBERO_TUTTI));
        for (String[] node : found) {
            // Each node is built with an empty child list, so the drawer shows a flat list.
            nodes.add(new SynconeAlberoProvider.Node(node[0], new ArrayList<>()));
            labels.add(node[1]);
        }
        list.setAdapter(new ArrayAdapter<>(list.getContext(), android.R.layout.simple_list_item_1, labels));
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    private void select(SynconeAlberoProvider.Node node) {
        selectedNode = node;
        listener.onAlberoNodoSelected(field, node);
    }

    /** Selects the node again after a reload; a node that is gone clears the filter. */
    public void setSelectedNodeFromGGUID(String gguid) {
        SynconeAlberoProvider.Node found = null;
        for (SynconeAlberoProvider.Node node : nodes) {
            // A gguid that is not found, or is null, leaves found null, so the listener is told to
            // clear the filter.
            if (node.getGguid().equals(gguid)) found = node;
        }
        select(found);
    }

    public String getSelectedNodeGGUID() {
        return selectedNode != null ? selectedNode.getGguid() : null;
    }

    public void clear() {
        field = null;
        nodes.clear();
        labels.clear();
        selectedNode = null;
        list.setAdapter(null);
        // Closed without animation, so the drawer is already shut when the lock is applied.
        drawer.closeDrawer(Gravity.END, false);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /** True when the drawer was open (it is closed now). */
    public boolean closeDrawer() {
        if (drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END);
            return true;
        }
        return false;
    }
}
