/*
 * Builds a private local database before each test and runs the editing rules on it directly,
 * without any screen. The setup creates tables through Syncone, puts each table's JSON param into
 * its so_tables row, adds fields as name/type/param triples, seeds a few rows and a counter, then
 * closes the store and registers the database as current. The tests call Estrazioni,
 * FinalizeUpdateCampo and GridManager.numeraContatori on records built from the doc table's
 * so_fields rows, then check the results in the stored tables or in the record maps.
 */
package info.done.nios4.editing;

import android.content.ContentValues;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import info.done.nios4.editing.grid.GridManager;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeTable;
import info.done.syncone.SynconeUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Extractions, link finalisation and counters on a local database. */
@RunWith(RobolectricTestRunner.class)
public class EditingRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private Syncone syncone;

	@Before
	public void localDatabase() {
		Database database = new Database();
		database.name = "local_regole";
		database.label = "Regole";
		database.local = true;
		// The database is opened and its schema created before any table is added, because table
		// and insert write through this same instance.
		syncone = database.syncone(context);
		syncone.openDatabase();
		syncone.createDatabase();
		// The doc param holds one extraction from righe to riep that groups by prod and sums qta.
		// The cliente field links to clienti, maps citta, and has a subtab on sedi that also maps
		// citta.
		table("doc", "{\"extractions\": [{\"FROM\": \"righe\", \"TO\": \"riep\", \"ABBI\": [{\"FROM\": \"[prod]\", \"TO\": \"[prod]\", \"f\": \"GRUP\"}, {\"FROM\": \"[qta]\", \"TO\": \"[qta]\", \"f\": \"SUM\"}]}]}",
				"numero", 0, "{\"counter\": \"fatture\"}", "cliente", 20, "{\"ntab\": \"clienti\", \"ABBI\": [{\"FROM\": \"[citta]\", \"TO\": \"[citta]\"}], \"subtab\": [{\"ntab\": \"sedi\", \"ABBI\": [{\"FROM\": \"[citta]\", \"TO\": \"[citta]\"}]}]}",
				"citta", 0, "", "gruppo", 22, "", "luogo", 24, "");
		table("righe", "", "prod", 0, "", "qta", 10, "");
		table("riep", "", "prod", 0, "", "qta", 10, "");
		table("clienti", "", "nome", 0, "", "citta", 0, "");
		table("sedi", "", "citta", 0, "");
		insert("clienti", "c1", "nome", "Rossi", "citta", "Roma");
		insert("sedi", "s1", "citta", "Milano");
		insert("righe", "r1", "gguidp", "d1", "prod", "A", "qta", 2.0);
		insert("righe", "r2", "gguidp", "d1", "prod", "A", "qta", 3.0);
		insert("righe", "r3", "gguidp", "d1", "prod", "B", "qta", 1.0);
		// The counter starts at 7, and its format pads the number to three digits after the
		// prefix.
		insert("so_counters", "k1", "countername", "fatture", "countervalue", 7L, "counterformat", "F-###");
		// Closed before DatabaseManager takes the database over; making it current is what lets
		// code that looks up the current database find it.
		syncone.closeDatabase();
		DatabaseManager.addDatabaseLocal(context, database);
		DatabaseManager.setCurrentDatabase(context, database.name);
	}

	private void table(String name, String param, Object... fields) {
		syncone.createTable(name);
		// createTable adds the so_tables row; it is read back by name so the param can be set on
		// it.
		ContentValues t = syncone.modelForTable("so_tables", null, null, "tablename = ?", new String[]{name}).get(0);
		t.put("param", param);
		syncone.updateRecords("so_tables", Collections.singletonList(t));
		for (int i = 0; i < fields.length; i += 3) {
			ContentValues model = new ContentValues();
			model.put("param", (String) fields[i + 2]);
			// Each field is a triple; the type must be boxed as an Integer, or the cast throws.
			syncone.createField(name, (String) fields[i], (Integer) fields[i + 1], model);
		}
	}

	private void insert(String table, String gguid, Object... values) {
		ContentValues cv = new ContentValues();
		cv.put("gguid", gguid);
		cv.put("eli", 0);
		for (int i = 0; i < values.length; i += 2) {
			// Values must be String, Double or Long. Anything else falls through to the Long cast,
			// so an Integer would throw ClassCastException.
			if (values[i + 1] instanceof String) cv.put((String) values[i], (String) values[i + 1]);
			else if (values[i + 1] instanceof Double) cv.put((String) values[i], (Double) values[i + 1]);
			else cv.put((String) values[i], (Long) values[i + 1]);
		}
		syncone.updateRecords(table, Collections.singletonList(cv));
	}

	private SynconeTable doc() {
		// Built anew on every call, so its param is always the one stored now.
		return new SynconeTable(syncone.modelForTable("so_tables", null, null, "tablename = 'doc'", null).get(0));
	}

	private double qta(String prod) {
		// Takes the first riep row of document d1 for the product; if there is none, get(0)
		// throws.
		return syncone.modelForTable("riep", null, null, "gguidp = 'd1' AND prod = ?", new String[]{prod}).get(0).getAsDouble("qta");
	}

	@Test
	public void extractionsGroupSumMergeRebuildAndClear() throws Exception {
		ContentValues values = new ContentValues();
		values.put("gguid", "d1");
		// Rows r1 and r2 both have product A, so A sums to 2 + 3 = 5; B has only r3, so it is 1.
		Estrazioni.esegui(syncone, doc(), values);
		assertEquals(5.0, qta("A"), 0.001);
		assertEquals(1.0, qta("B"), 0.001);

		// saved again: an existing group row gets the new sums added
		Estrazioni.esegui(syncone, doc(), values);
		// A second run adds to the group rows already there: there are still two rows, and A
		// becomes 5 + 5 = 10.
		assertEquals(2, syncone.modelForTable("riep", null, null, "gguidp = 'd1'", null).size());
		assertEquals(10.0, qta("A"), 0.001);

		// with R the rows are rebuilt
		Estrazioni.esegui(syncone, doc(), values, new org.json.JSONObject(doc().getParametriOrEmpty().getJSONArray("extractions").getJSONObject(0).put("R", 1).toString()));
		// A copy of the extraction with R set to 1 replaces the group rows, so A goes back to 5.
		assertEquals(5.0, qta("A"), 0.001);

		Estrazioni.pulisci(syncone, doc(), "d1");
		// Clearing removes every riep row that belongs to d1.
		assertTrue(syncone.modelForTable("riep", null, null, "gguidp = 'd1'", null).isEmpty());
	}

	private Map<String, SynconeCampo> record() {
		List<ContentValues> fields = syncone.modelForTable("so_fields", null, null, "tablename = 'doc'", null);
		// Every doc field gets an empty value, for record d1.
		return SynconeUtils.buildRecord("d1", fields, new ContentValues(), null);
	}

	@Test
	public void linkTreeAndPositionFinalisation() {
		Map<String, SynconeCampo> record = record();
		SynconeCampo cliente = record.get("cliente");
		// The editor leaves the picked client and subtab rows in the field's userInfo, and
		// finalisation reads them from there.
		cliente.getUserInfo().put("editor_sottotabella_gguid", "c1");
		cliente.getUserInfo().put("editor_sottotabella_gguid_sub", "s1");
		cliente.setObj("Rossi");
		Set<String> touched = FinalizeUpdateCampo.finalizeUpdateCampoSottotabella(cliente, record, context, null);
		assertEquals("c1", record.get("gguid_cliente").getObj());
		assertEquals("the main link's mapping wins over the subtab's", "Roma", record.get("citta").getObj());
		// The returned set names every field that was written, so the caller knows which fields to
		// refresh.
		assertTrue(touched.contains("gguid_cliente") && touched.contains("citta"));

		// emptied without a pick: the link goes
		cliente.setObj("");
		FinalizeUpdateCampo.finalizeUpdateCampoSottotabella(cliente, record, context, null);
		// With no pick left in userInfo, an empty text clears the hidden link column.
		assertTrue(record.get("gguid_cliente").isEmpty());

		SynconeCampo gruppo = record.get("gruppo");
		gruppo.getUserInfo().put("editor_albero_gguid", "n1");
		// A tree pick writes only the gguid_gruppo column, and that is the only field returned.
		assertEquals(Collections.singleton("gguid_gruppo"), FinalizeUpdateCampo.finalizeUpdateCampoAlbero(gruppo, record));
		assertEquals("n1", record.get("gguid_gruppo").getObj());

		SynconeCampo luogo = record.get("luogo");
		luogo.getUserInfo().put("editor_lat", 45.5);
		luogo.getUserInfo().put("editor_lng", 9.25);
		FinalizeUpdateCampo.finalizeUpdateCampoPosizioneGeografica(luogo, record);
		assertEquals("{\"lat\":45.5,\"lng\":9.25}", record.get("dat_luogo").getObj());
		assertEquals(9.25, (double) record.get("lng_luogo").getObj(), 0);
		// Finalising uses up the pending coordinates, so userInfo is empty afterwards.
		assertTrue(luogo.getUserInfo().isEmpty());
	}

	@Test
	public void countersNumberOnlyEmptyFieldsOfNewRecords() {
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		List<ContentValues> fields = syncone.modelForTable("so_fields", null, null, "tablename = 'doc'", null);
		Map<String, SynconeCampo> a = record(), b = record(), c = record();
		// Record c already has a number, so it must not get a new one.
		c.get("numero").setObj("F-001");
		boolean[] done = {false};
		// The callback is checked right after the call returns, so on a local database the
		// numbering finishes synchronously.
		GridManager.numeraContatori(activity, syncone, fields, Arrays.asList(a, b, c), () -> done[0] = true);
		assertTrue(done[0]);
		// From the stored 7, records a and b get 8 and 9 in list order, each formatted as F-008
		// and F-009, and the counter is saved at 9.
		assertEquals("F-008", a.get("numero").getObj());
		assertEquals("F-009", b.get("numero").getObj());
		assertEquals("F-001", c.get("numero").getObj());
		assertEquals(9L, (long) syncone.modelForTable("so_counters", "k1").getAsLong("countervalue"));
	}
}
