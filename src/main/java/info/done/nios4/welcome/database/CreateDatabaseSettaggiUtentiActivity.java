/*
 * Puts the users fragment into the container on first creation only. Its close button finishes the
 * screen and stays hidden unless the caller set the extra.
 */
package info.done.nios4.welcome.database;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import info.done.nios4.R;
import info.done.nios4.utils.ui.ViewUtils;

/**
 * Hosts the users settings of the current database. With the extra "pulsante" (opened from the
 * sidebar) it shows its own close button.
 */
public class CreateDatabaseSettaggiUtentiActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_create_database_settaggi_utenti);
    ViewUtils.setVisibility(findViewById(R.id.close), getIntent().getBooleanExtra("pulsante", false));
    findViewById(R.id.close).setOnClickListener(v -> finish());
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().replace(R.id.container, CreateDatabaseSettaggiUtentiFragment.newInstance()).commit();
    }
  }
}
