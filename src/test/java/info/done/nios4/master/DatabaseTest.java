/*
 * Checks the values Database derives for two cloud databases reached after a login, and for a
 * local database made through the creation screen, then compares its two delete modes. The cloud
 * test must log in first, because the cloud list it reads is filled by that login. The local test
 * reads back the database that the create click leaves as current. It then seeds a table, a queued
 * file row and two files, so that the wipe, `delete(context, true)`, and the full delete can be
 * told apart by what survives each.
 */
package info.done.nios4.master;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;


import info.done.nios4.R;
import info.done.nios4.StandInTestSupport;
import info.done.nios4.welcome.database.CreateDatabaseActivity;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeUtils;

import java.io.File;
import java.text.DateFormat;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Database's rules on the sample account's cloud databases and on a local database. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest extends StandInTestSupport {
	/**
	 * Robolectric's application context; every manager, resource and preference call below goes
	 * through it.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void cloudRules() {
		login(context, "email", "demo@example.com", "password", "demo");
		Database cloud = DatabaseManager.getDatabasesCloudWithFilter(context).get("demo_cloud");
		// No sync has run yet, so the text is the never-synced string; only after the sync below
		// does it take the last-update form.
		assertEquals(context.getString(R.string.NEVER_SYNC), cloud.getLastSyncText(context, DateFormat.MEDIUM));
		cloud.syncone(context).sync();
		// The sync completes away from the test thread, so the test polls until a last-sync value
		// is stored before reading its text.
		waitFor(() -> cloud.getLastSync(context) != null);
		String lastSync = cloud.getLastSyncText(context, DateFormat.MEDIUM);
		// The expected text is LAST_UPDATE_s with its %s swapped for a regex: any date text, a
		// comma, then a two-digit hour and minute, such as "…, 09:41".
		assertTrue(lastSync, lastSync.matches(context.getString(R.string.LAST_UPDATE_s).replace("%s", ".+, \\d\\d:\\d\\d")));

		assertEquals("demo", cloud.getSeed(context));
		assertFalse(cloud.isCloudScaduto());
		assertFalse("priced per user", cloud.isGratis());
		assertEquals(Integer.valueOf(5 - 3), cloud.getUsersLeft(context)); // quota 5, 3 users synced

		Database shop = DatabaseManager.getDatabasesCloudWithFilter(context).get("demo_shop");
		assertTrue(shop.isCloudScaduto());
		// The expiry text is DB_SCADENZA filled with the medium date format of the Date that
		// SynconeUtils builds from the shop's tid, so the locale sets the expected words.
		assertEquals(context.getString(R.string.DB_SCADENZA, DateFormat.getDateInstance(DateFormat.MEDIUM).format(SynconeUtils.getDateFromTid(20240630000000L))),
				shop.getCloudScadenzaText(context, DateFormat.MEDIUM));
		assertTrue(shop.isGratis());
		// For a database where isGratis holds, getUsersLeft gives null rather than a count; the
		// local database below gets the same null.
		assertNull(shop.getUsersLeft(context));
	}

	@Test
	public void localRulesWipeAndDelete() throws Exception {
		// With the promptLabel extra the label field is filled before the click. Create leaves the
		// new database current, which getCurrentDatabaseNN then returns.
		Intent intent = new Intent(context, CreateDatabaseActivity.class).putExtra("promptLabel", true);
		CreateDatabaseActivity create = launch(CreateDatabaseActivity.class, intent);
		((EditText) create.findViewById(R.id.label)).setText("Negozio");
		create.findViewById(R.id.create).performClick();
		Database local = DatabaseManager.getCurrentDatabaseNN(context);
		assertEquals("Negozio", local.label);
		// A local database has an empty seed, never expires and shows "N/A" in its expiry text.
		assertEquals("", local.getSeed(context));
		assertFalse(local.isCloudScaduto());
		assertEquals(context.getString(R.string.DB_SCADENZA, "N/A"), local.getCloudScadenzaText(context, DateFormat.MEDIUM));
		assertTrue(local.isGratis());
		assertNull(local.getUsersLeft(context));

		// a table, a file in transfer and another file
		Syncone syncone = local.syncone(context);
		SQLiteDatabase db = syncone.getSQLiteDatabase();
		db.execSQL("CREATE TABLE clienti (gguid TEXT)");
		ContentValues queued = new ContentValues();
		queued.put("gguidfile", "QUEUED");
		queued.put("filename", "a.png");
		db.insert("so_fm_queue", null, queued);
		File folder = local.fileManager(context).getDatabaseFolder();
		FileUtils.writeStringToFile(new File(folder, "queued"), "1", "UTF-8");
		FileUtils.writeStringToFile(new File(folder, "other"), "2", "UTF-8");

		// The wipe (true) drops user tables but keeps so_fields. It keeps the so_fm_queue row, and
		// the file named like that queue row stays while the other file in the folder goes.
		local.delete(context, true);
		assertFalse(syncone.tableExists("clienti"));
		assertTrue(syncone.tableExists("so_fields"));
		assertEquals(1, syncone.modelForQuery("SELECT * FROM so_fm_queue").size());
		assertTrue(new File(folder, "queued").exists());
		assertFalse(new File(folder, "other").exists());

		// The plain delete removes both the SQLite file, looked up by its name under the app's
		// database path, and the whole file folder.
		local.delete(context);
		assertFalse(context.getDatabasePath(syncone.getDatabaseFileName()).exists());
		assertFalse(folder.exists());
	}
}
