/*
 * Checks rules that Syncone code builds on, against two kinds of database. syncedAs logs in
 * against a StandInServer, makes demo_cloud current, syncs, waits and then stops the server, so
 * every later assertion reads the local copy. localDatabase instead builds a local Syncone that
 * needs no login or server. Permissions, trash, lists and constants are tested on the synced demo
 * data, while TIDs, counters and open/close are tested on local databases.
 */
package info.done.syncone;

import android.content.ContentValues;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import info.done.nios4.StandInTestSupport;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.standin.StandInServer;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the callers rest on: permissions, trash and archive, TIDs, lists, constants, counters, open/close. */
@RunWith(RobolectricTestRunner.class)
public class SynconeRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The login arguments go to StandInTestSupport.login as given, here key then value: a token
	 * for the guest, or an email and a password. The finally block stops the server even when the
	 * login or the sync throws.
	 */
	private Syncone syncedAs(String... login) throws Exception {
		StandInServer server = StandInServer.start(18089, new File("target/standin-test"));
		try {
			StandInTestSupport.login(context, login);
			DatabaseManager.setCurrentDatabase(context, "demo_cloud");
			Syncone syncone = DatabaseManager.getCurrentSynconeNN(context);
			SynconeSyncTest.syncAndWait(syncone);
			return syncone;
		} finally {
			server.stop();
		}
	}

	@Test
	public void permissionsFollowTheUserCategories() throws Exception {
		Syncone guest = syncedAs("token", "anonymous-demo");
		assertEquals(1, guest.getUserPermission());
		assertEquals(2, (int) guest.getUserInfo().getAsInteger("id"));
		assertTrue(SynconeJSONUtils.optTruthy(guest.getUserParamsOrEmpty(), "easy"));
		SynconeTable prodotti = new SynconeTable(guest.modelForTable("so_tables", "t-prodotti"));
		assertTrue(guest.isUserAllowed(prodotti.getPermessiVisualizzazione()));
		assertFalse(guest.isUserAllowed(prodotti.getPermessiEditazione()));
		// The revenue field is for category 4 only: hidden from the guest by the callers' filter.
		List<ContentValues> visible = guest.modelForTable("so_fields", null, null, "tablename = ? AND displayable & ? != 0",
				new String[]{"clienti", String.valueOf(guest.getUserPermission())});
		// Permission 1 is ANDed with displayable, so a field whose displayable holds only the 4
		// bit gives 4 & 1 = 0 and drops out.
		assertFalse(visible.stream().anyMatch(f -> f.getAsString("fieldname").equals("fatturato")));
		// The pipe-separated ids 1 and 3 give the labels of those users, joined by a comma and a
		// space.
		assertEquals("Demo, Agente", SynconeUsersProvider.getLabelsForUTA(SynconeUsersProvider.getUsersAll(guest), "1|3", false));
		assertEquals(2, guest.modelForTable("clienti", null, null, SynconeUsersProvider.getFilterExpressionSQL(Collections.singletonList(3)), null).size());
	}

	@Test
	public void settingsTurnOnTrashAndArchives() throws Exception {
		Syncone demo = syncedAs("email", "demo@example.com", "password", "demo");
		// Both flags come from the synced settings; the local database checked at the end reports
		// no trash.
		assertTrue(demo.hasCestino());
		assertTrue(demo.hasArchivi());
		// Moving to the trash is a write (eli = 1) that stays a record; killRecords deletes it.
		ContentValues c = demo.modelForTable("clienti", "c-0001");
		c.put("eli", 1);
		demo.updateRecords("clienti", Collections.singletonList(c));
		assertEquals(2, demo.modelForTable("clienti", null, null, "eli = 1", null).size());
		assertFalse(localDatabase("local_rules").hasCestino());
	}

	@Test
	public void tidsAreLocalTimeDigits() {
		Calendar cal = Calendar.getInstance();
		// The TID is the local time written as digits: year, month counted from 1, day, hours,
		// minutes and seconds, as the expected value shows.
		cal.set(2026, Calendar.MARCH, 15, 14, 30, 5);
		// Zeroed because a TID holds whole seconds; otherwise the date read back would differ from
		// cal.getTime().
		cal.set(Calendar.MILLISECOND, 0);
		assertEquals(20260315143005L, SynconeUtils.getTidFromDate(cal.getTime()));
		assertEquals(cal.getTime(), SynconeUtils.getDateFromTid(20260315143005L));

		// updateRecords stamps tid (now) and ut, and keeps the other columns of a partial row.
		Syncone syncone = localDatabase("local_tid");
		syncone.createTable("note");
		ContentValues row = new ContentValues();
		row.put("gguid", "n1");
		row.put("ind", 7);
		// Taken before the first write, so the tid that updateRecords stamps must be at or after
		// it.
		long before = SynconeUtils.getTidNow();
		assertTrue(syncone.updateRecords("note", Collections.singletonList(row)));
		ContentValues partial = new ContentValues();
		partial.put("gguid", "n1");
		partial.put("no_such_column", "x");
		// The partial row has only gguid and a column the table lacks, yet the write succeeds and
		// the stored row keeps ind from the first write.
		assertTrue(syncone.updateRecords("note", Collections.singletonList(partial)));
		ContentValues stored = syncone.modelForTable("note", "n1");
		assertTrue(stored.getAsLong("tid") >= before);
		assertEquals(7, (int) stored.getAsInteger("ind"));
		assertEquals(0, (int) stored.getAsInteger("eli"));
	}

	private Syncone localDatabase(String name) {
		Database db = new Database();
		db.name = name;
		db.local = true;
		return db.syncone(context);
	}

	@Test
	public void listsAndConstantsComeFromTheDatabase() throws Exception {
		Syncone demo = syncedAs("email", "demo@example.com", "password", "demo");
		demo.openDatabase();
		// The field categoria of clienti gives the gguid of its list, whose items are then read.
		String list = SynconeElencoProvider.get().elencoGguidForNomeCampo(context, "categoria", "clienti");
		List<SynconeElencoProvider.Item> items = SynconeElencoProvider.get().listForElenco(context, list);
		assertEquals(2, items.size());
		assertEquals(-256, SynconeElencoProvider.itemForElencoByValore(items, "Wholesale").getColor());
		assertNull(SynconeElencoProvider.listForElencoRecord(null));
		assertEquals("22", SynconeCostantiProvider.get().getValoreCostante(demo, "$IVA"));
		assertNull(SynconeCostantiProvider.get().getValoreCostante(demo, "$NONE"));
		demo.closeDatabase();
	}

	@Test
	public void countersOfALocalDatabase() {
		Syncone syncone = localDatabase("local_counters");
		ContentValues counter = new ContentValues();
		counter.put("countername", "fatture");
		counter.put("countervalue", 41);
		counter.put("counterformat", "FT-####/26");
		syncone.updateRecords("so_counters", Collections.singletonList(counter));
		// The counter was stored as fatture, so finding it as FATTURE shows that the name lookup
		// ignores case.
		SynconeContatore c = SynconeContatore.load(syncone, "FATTURE");
		c.incrementaValore();
		c.save(syncone);
		// 41 raised by one is 42, written into the four # signs with leading zeros.
		assertEquals("FT-0042/26", SynconeContatore.load(syncone, "fatture").format());
		assertNull(SynconeContatore.load(syncone, "ordini"));
	}

	@Test
	public void openReportsWhoOpenedAndQueriesNeedNoOpen() {
		Syncone syncone = localDatabase("local_open");
		assertTrue(syncone.getSQLiteDatabase() != null);
		assertTrue(syncone.openDatabase());
		// openDatabase gives true only for the first open of an instance; a second Syncone on the
		// same name opens with true again, so the state is per instance.
		assertFalse(syncone.openDatabase());
		Syncone other = localDatabase("local_open");
		assertTrue(other.openDatabase());
		other.closeDatabase();
		syncone.createTable("luoghi");
		syncone.closeDatabase();
		// Plain names the table lacks are dropped; an SQL error gives an empty list.
		ContentValues row = new ContentValues();
		row.put("gguid", "l1");
		syncone.updateRecords("luoghi", Collections.singletonList(row));
		// Of the three columns, gguid and the COUNT(*) named n stay, and lat_pos, a plain name
		// luoghi lacks, is dropped, leaving 2 values.
		assertEquals(2, syncone.modelForTable("luoghi", new String[]{"gguid", "lat_pos", "COUNT(*) AS n"}, null, null, null).get(0).size());
		assertTrue(syncone.modelForQuery("SELECT * FROM no_such_table").isEmpty());
		assertTrue(syncone.tableExists("LUOGHI"));
		assertTrue(syncone.fieldExists("luoghi", "GGUID"));
	}
}
