/*
 * Reads the current database from DatabaseManager, both to decide whether users may be added and
 * to fill the quota texts. With a local database, or none, the layout's texts are left untouched.
 */
package info.done.nios4.welcome.database;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;

/**
 * The users of the current cloud database: its user quota and how many places are left.
 */
public class CreateDatabaseSettaggiUtentiFragment extends Fragment {

  /**
   * Users can be added only to a cloud database priced per user, by one of its administrators.
   */
  public static boolean canAddUser(Context context) {
    final Database database = DatabaseManager.getCurrentDatabase(context);
    // A null or local current database always gives false; otherwise both the admin and
    // pricePerUser flags must be set.
    return database != null && !database.local && database.admin && database.pricePerUser;
  }

  public static CreateDatabaseSettaggiUtentiFragment newInstance() {
    return new CreateDatabaseSettaggiUtentiFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_create_database_settaggi_utenti, container, false);
    final Context context = inflater.getContext();
    final Database database = DatabaseManager.getCurrentDatabase(context);
    if (database != null && !database.local) {
      // A null result means the count is unknown, and the text is then cleared rather than showing
      // a number.
      final Integer usersLeft = database.getUsersLeft(context);
      ((TextView) view.findViewById(R.id.users_quota)).setText(getString(R.string.DB_USERS_QUOTA_d, database.cloudQuotaUsers));
      ((TextView) view.findViewById(R.id.users_left)).setText(usersLeft != null ? getString(R.string.DB_USERS_LEFT_d, usersLeft) : "");
    }
    return view;
  }
}
