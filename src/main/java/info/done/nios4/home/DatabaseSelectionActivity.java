/*
 * Lists the cloud databases from the filtered lookup, each labelled by its label or else its name.
 * A tap makes that database current by name and closes the screen.
 */
package info.done.nios4.home;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Choice of the cloud database to work on, after a login that gave several: the chosen one
 * becomes current.
 */
public class DatabaseSelectionActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_database_selection);

    final List<Database> databases = new ArrayList<>(DatabaseManager.getDatabasesCloudWithFilter(this).values());
    final List<String> labels = new ArrayList<>();
    for (Database database : databases) {
      labels.add(database.label != null ? database.label : database.name);
    }
    final ListView list = findViewById(R.id.list);
    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
    list.setOnItemClickListener((parent, view, position, id) -> {
      // The two lists share indexes, so the position picks the database whose label was tapped.
      DatabaseManager.setCurrentDatabase(this, databases.get(position).name);
      finish();
    });
  }
}
