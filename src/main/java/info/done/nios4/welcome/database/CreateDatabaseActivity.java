/*
 * Builds a Database record with a random local name and a label, and creates its storage through
 * Syncone. It then adds the record to DatabaseManager and makes it current. The animSlide extra
 * applies the same slide transition on entry and in finish, so every way of closing matches.
 */
package info.done.nios4.welcome.database;

import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates a local database on this device, makes it current and ends with RESULT_OK.
 * Extras: promptLabel (asks for the database name, else the default one), animSlide (slides in and out).
 */
public class CreateDatabaseActivity extends AppCompatActivity {
	private EditText label;
	private boolean promptLabel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra("animSlide", false)) {
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
		setContentView(R.layout.activity_create_database);
		label = findViewById(R.id.label);
		// Defaults to true, so without the extra the name field is shown.
		promptLabel = getIntent().getBooleanExtra("promptLabel", true);
		ViewUtils.setVisibility(label, promptLabel);
		findViewById(R.id.create).setOnClickListener(v -> create());
	}

	void create() {
		Database database = new Database();
		// Twelve hex digits of a random UUID with its dashes removed, giving a name such as
		// local_3f2a9c0d1b4e.
		database.name = "local_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		// A blank entry and a hidden field both yield the default label; typed text is trimmed
		// first.
		database.label = StringUtils.defaultIfBlank(promptLabel ? label.getText().toString().trim() : null, getString(R.string.CREATE_DATABASE_DEFAULT_LABEL));
		database.local = true;

		Syncone syncone = database.syncone(this);
		// The database is opened before its schema is created and closed again before
		// DatabaseManager adds it.
		syncone.openDatabase();
		syncone.createDatabase();
		syncone.closeDatabase();

		DatabaseManager.addDatabaseLocal(this, database);
		DatabaseManager.setCurrentDatabase(this, database.name);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		// Runs on every close path, including Back, so the exit transition matches the entry one.
		if (getIntent().getBooleanExtra("animSlide", false)) {
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	}
}
