package info.done.nios4.home.sidebar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sidebar panel with the cloud or the local databases: choosing one makes it current.
 */
public class SidebarDatabasesFragment extends Fragment {

  private static final String ARG_LOCAL = "local";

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
    final boolean local = requireArguments().getBoolean(ARG_LOCAL);

    ((TextView) view.findViewById(R.id.title)).setText(local ? R.string.DATABASES_LOCAL : R.string.DATABASES_CLOUD);
    final List<Database> databases = new ArrayList<>((local ? DatabaseManager.getDatabasesLocal(context)
        : DatabaseManager.getDatabasesCloudWithFilter(context)).values());
    Collections.sort(databases);
    final List<String> labels = new ArrayList<>();
    for (Database database : databases) {
      labels.add(local ? database.getSeed(context) : database.label != null ? database.label : database.name);
    }
    final ListView list = view.findViewById(R.id.list);
    list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, labels));
    list.setOnItemClickListener((parent, v, position, id) -> {
      DatabaseManager.setCurrentDatabase(requireContext(), databases.get(position).name);
      back();
    });
    view.findViewById(R.id.back).setOnClickListener(v -> back());
    return view;
  }

  private void back() {
    final Fragment parent = getParentFragment();
    if (parent instanceof SidebarFragment) {
      ((SidebarFragment) parent).onBackPressed();
    }
  }
}
