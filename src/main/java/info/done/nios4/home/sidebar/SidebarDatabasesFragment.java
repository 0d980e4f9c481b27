/*
 * Lists either the cloud databases, minus deleted and removed ones, or the local databases,
 * labelled by label or else by name. A tap makes a database current through DatabaseManager and
 * pops this panel. A long press opens a NiosMenu with export and send-to-support, plus wipe and
 * delete for local databases; wipe and delete each run only after a yes/no confirmation. Back
 * always goes through the parent SidebarFragment's back stack.
 */
package info.done.nios4.home.sidebar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import info.done.nios4.R;
import info.done.nios4.export.ExportSynconeDatabase;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.menu.NiosMenu;
import info.done.nios4.menu.NiosMenuItem;
import info.done.nios4.utils.ui.ProgressOverlayUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Sidebar panel with the cloud or the local databases: choosing one makes it current; a long press
 * offers export to a file, sending to support and, for a local one, wipe and delete.
 */
public class SidebarDatabasesFragment extends Fragment {

  /**
   * Argument key whose boolean picks local (true) or cloud (false) for the whole life of the
   * fragment.
   */
  private static final String ARG_LOCAL = "local";

  /**
   * Set in onCreateView and reused by refresh, which replaces its adapter and listeners each time.
   */
  private ListView list;

  public static SidebarDatabasesFragment newInstanceForCloud() {
    return newInstance(false);
  }

  public static SidebarDatabasesFragment newInstanceForLocal() {
    return newInstance(true);
  }

  private static SidebarDatabasesFragment newInstance(boolean local) {
    final SidebarDatabasesFragment fragment = new SidebarDatabasesFragment();
    final Bundle args = new Bundle();
    args.putBoolean(ARG_LOCAL, local);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_sidebar_databases, container, false);
    final Context context = inflater.getContext();
    // requireArguments throws when the fragment was built without newInstance.
    final boolean local = requireArguments().getBoolean(ARG_LOCAL);

    ((TextView) view.findViewById(R.id.title)).setText(local ? R.string.DATABASES_LOCAL : R.string.DATABASES_CLOUD);
    list = view.findViewById(R.id.list);
    refresh(context, local);
    view.findViewById(R.id.back).setOnClickListener(v -> back());
    return view;
  }

  private void refresh(Context context, boolean local) {
    // DatabaseManager returns maps sorted by name. Copying the values fixes one order, so a list
    // position picks the same entry here, in labels and in the click listeners.
    final List<Database> databases = new ArrayList<>((local ? DatabaseManager.getDatabasesLocal(context)
        : DatabaseManager.getDatabasesCloudWithFilter(context)).values());
    final List<String> labels = new ArrayList<>();
    for (Database database : databases) {
      // A blank label falls back to the name: label " " with name "shop" shows "shop".
      labels.add(StringUtils.defaultIfBlank(database.label, database.name));
    }
    list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, labels));
    list.setOnItemClickListener((parent, v, position, id) -> {
      // The context is taken at click time, not the one captured in onCreateView.
      DatabaseManager.setCurrentDatabase(requireContext(), databases.get(position).name);
      back();
    });
    list.setOnItemLongClickListener((parent, v, position, id) -> {
      showActions(databases.get(position));
      return true;
    });
  }

  private void showActions(Database database) {
    final FragmentActivity activity = requireActivity();
    final String label = StringUtils.defaultIfBlank(database.label, database.name);
    final ProgressOverlayUtil overlay = new ProgressOverlayUtil(activity, activity.findViewById(R.id.progress_overlay));
    final NiosMenu menu = NiosMenu.create()
        .addItem(new NiosMenuItem().label(R.string.DATABASE_EXPORT).click((p, d) -> ExportSynconeDatabase.export(activity, overlay, database).execute()))
        .addItem(new NiosMenuItem().label(R.string.DATABASE_SEND_TO_SUPPORT).click((p, d) -> ExportSynconeDatabase.sendToSupport(activity, overlay, database).execute()));
    if (database.local) {
      // Wiping a database that is the current one makes it current again. That posts
      // CurrentDatabaseChanged and updates its last-used time, so the sidebar drops the open
      // module and reloads.
      menu.addItem(new NiosMenuItem().label(R.string.DATABASE_WIPE).click((p, d) -> confirm(getString(R.string.DATABASE_WIPE_MSG, label), () -> {
        database.delete(activity, true);
        final Database current = DatabaseManager.getCurrentDatabase(activity);
        if (current != null && current.name.equals(database.name)) {
          DatabaseManager.setCurrentDatabase(activity, database.name);
        }
      })));
      // Files go first, then the list entry; if the deleted database was current,
      // removeDatabaseLocal picks another one.
      menu.addItem(new NiosMenuItem().label(R.string.DELETE).click((p, d) -> confirm(getString(R.string.DATABASE_DELETE_MSG, label), () -> {
        database.delete(activity);
        DatabaseManager.removeDatabaseLocal(activity, database.name);
        // The confirmation can be answered after this panel has left, so the list is refreshed
        // only while the fragment is attached.
        if (isAdded()) {
          refresh(activity, true);
        }
      })));
    }
    menu.showAsDialog(getChildFragmentManager());
  }

  /**
   * Lets the confirmed actions throw the IOException of Database.delete; confirm only logs it.
   */
  private interface Action {
    void run() throws IOException;
  }

  /**
   * The action runs only on YES; NO just closes the dialog.
   */
  private void confirm(String message, Action action) {
    new AlertDialog.Builder(requireActivity())
        .setMessage(message)
        .setPositiveButton(R.string.YES, (dialog, which) -> {
          try {
            action.run();
          } catch (IOException e) {
            Timber.e(e);
          }
        })
        .setNegativeButton(R.string.NO, null)
        .show();
  }

  /**
   * Same route as the back button: pop the parent sidebar's top panel, if there is one.
   */
  private void back() {
    final Fragment parent = getParentFragment();
    if (parent instanceof SidebarFragment) {
      ((SidebarFragment) parent).onBackPressed();
    }
  }
}
