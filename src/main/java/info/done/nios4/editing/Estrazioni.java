/*
 * Copies data from one table into another according to the "extractions" rules in a table's
 * parameters, with the saved record's gguid as the link (gguidp) on both sides. The three-argument
 * esegui loops over the rules and hands each one to the four-argument esegui. That method groups
 * and sums the matching FROM rows with one SQL query. It then merges the results into existing TO
 * rows or builds new TO rows. pulisci deletes the TO rows linked to a gguidp. Each method closes
 * the database only if it was the one that opened it.
 */
package info.done.nios4.editing;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import info.done.nios4.espressioni.Operazionale;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeTable;
import info.done.syncone.SynconeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public final class Estrazioni {
	
	/**
	 * The database is opened once around the whole loop, so each per-rule call finds it already
	 * open and leaves it open. Entries that are not objects are skipped, and a JSONException in
	 * one rule is logged without stopping the others.
	 */
	public static void esegui(Syncone db, SynconeTable tab, ContentValues values) {
		JSONArray estrazioni = tab.getParametriOrEmpty().optJSONArray("extractions");
		if (estrazioni == null || estrazioni.length() < 1) return;
		
		// true se il database è stato aperto qui e va quindi richiuso
		boolean openedHere = db.openDatabase();
		
		for (int i = 0; i < estrazioni.length(); i++) {
			JSONObject estrazione = estrazioni.optJSONObject(i);
			if (estrazione == null) continue;
			try {
				esegui(db, tab, values, estrazione);
			} catch (JSONException e) {
				Timber.w(e);
			}
		}
		
		if (openedHere) db.closeDatabase();
	}
	
	public static void esegui(Syncone db, SynconeTable tab, ContentValues values, JSONObject estrazione) throws JSONException {
		boolean openedHere = db.openDatabase();
		
		String fromTab = estrazione.getString("FROM");
		String toTab = estrazione.getString("TO");
		// controlla se trova le tabelle
		Set<String> fromFields = db.tableInfo(fromTab).keySet();
		Set<String> toFields = db.tableInfo(toTab).keySet();
		// An empty column map from tableInfo means either table is unknown, so the rule is dropped
		// after closing what was opened here.
		if (fromFields.isEmpty() || toFields.isEmpty()) {
			if (openedHere) db.closeDatabase();
			return;
		}
		
		// The saved record's gguid is the gguidp that links the source rows and the extracted
		// rows.
		String gguidp = values.getAsString("gguid");
		// cancella prima se previsto
		boolean cancellaPrima = SynconeJSONUtils.optTruthy(estrazione, "R");
		// When "R" is truthy, every TO row with this gguidp is deleted first. This also turns off
		// the merge-with-existing path further down.
		if (cancellaPrima) {
			List<ContentValues> modelli = db.modelForTable(toTab, null, null, "gguidp = ?", new String[] {gguidp});
			if (modelli.size() > 0) {
				db.killRecords(toTab, modelli);
				db.flagAutoSync();
			}
		}
		
		// prepara l'elenco di campi
		Set<String> alreadyIn = new HashSet<>();
		JSONArray abbinamenti = estrazione.getJSONArray("ABBI");
		List<String[]> abbiList = new ArrayList<>();
		List<String[]> grupList = new ArrayList<>();
		List<String[]> addList = new ArrayList<>();
		StringBuilder sqlFields = new StringBuilder();
		StringBuilder sqlGroup = new StringBuilder();
		// A mapping is skipped unless its source field exists in FROM and its target exists in TO.
		// Example: {FROM: qty, TO: tot, f: SUM} adds "SUM(`qty`) AS `sommaqty`, " to the select
		// list and the pair {sommaqty, tot} to abbiList and addList. Every source field that is
		// not summed goes into both SELECT and GROUP BY. alreadyIn keeps a source mapped to
		// several targets from being selected twice.
		for (int i = 0; i < abbinamenti.length(); i++) {
			JSONObject abbi = abbinamenti.getJSONObject(i);
			String origine = Operazionale.nomeCampoInChiaveEspressione(abbi.optString("FROM"));
			String destinazione = Operazionale.nomeCampoInChiaveEspressione(abbi.optString("TO"));
			if (!fromFields.contains(origine) || !toFields.contains(destinazione)) continue;
			String f = abbi.optString("f", "");
			
			if (f.equalsIgnoreCase("SUM")) {
				if (!alreadyIn.contains(origine)) {
					// la somma viene calcolata dalla query
					sqlFields.append("SUM(`" + origine + "`) AS `somma" + origine + "`, ");
				}
				String[] abbiSomma = new String[] {"somma" + origine, destinazione};
				abbiList.add(abbiSomma);
				addList.add(abbiSomma);
			} else {
				if (!alreadyIn.contains(origine)) {
					sqlFields.append("`" + origine + "`, ");
					sqlGroup.append("`" + origine + "`, ");
				}
				abbiList.add(new String[] {origine, destinazione});
			}
			// A GRUP field also takes the non-SUM branch above, so it is selected and grouped as
			// well as used as a match key.
			if (f.equalsIgnoreCase("GRUP")) {
				grupList.add(new String[] {origine, destinazione});
			}
			alreadyIn.add(origine);
		}
		// gguidp is added last, which also absorbs the trailing ", " of both lists.
		sqlFields.append("gguidp");
		sqlGroup.append("gguidp");
		
		// prepara la query di selezione
		String query =
			"SELECT " + sqlFields.toString() +
			" FROM " + fromTab +
			" WHERE gguidp = " + DatabaseUtils.sqlEscapeString(gguidp) +
			" GROUP BY " + sqlGroup.toString() +
			" ORDER BY ind ASC";

		// inserisce i record
		List<ContentValues> collectorNuovi = new ArrayList<>();
		List<ContentValues> myFields = null;
		List<ContentValues> myModels = db.modelForQuery(query);
		// New rows get ind values 1, 2, 3… in the query's ind order.
		int indice = 1;
		for (ContentValues myModel : myModels) {
			// cerca se c'è già un record (controlla i campi di raggruppamento)
			boolean esiste = false;
			// Merging happens only when nothing was pre-deleted and there are GRUP keys. A TO row
			// matches when each GRUP target equals the source value (null compared as "") and
			// gguidp matches.
			if (!cancellaPrima && grupList.size() > 0) {
				List<String> filtroCampi = new ArrayList<>();
				List<String> filtroValori = new ArrayList<>();
				for (String[] grup : grupList) {
					if (myModel.containsKey(grup[0])) {
						filtroCampi.add(grup[1] + " = ?");
						filtroValori.add(ObjectUtils.firstNonNull(myModel.getAsString(grup[0]), ""));
					}
				}
				// filtra per gguidp come ultimo
				filtroCampi.add("gguidp = ?");
				filtroValori.add(gguidp);
				List<ContentValues> esistenti;
				if (filtroCampi.isEmpty()) {
					esistenti = new ArrayList<>();
				} else {
					esistenti = db.modelForTable(toTab, null, null, TextUtils.join(" AND ", filtroCampi), filtroValori.toArray(new String[0]));
				}
				esiste = esistenti.size() != 0;
				// se esiste...
				if (esiste) {
					// (solo per l'operazione somma dei campi)
					if (!addList.isEmpty()) {
						for (ContentValues esistente : esistenti) {
							// ...modifica tutti i record
							for (String[] add : addList) {
								Double d1 = ObjectUtils.firstNonNull(esistente.getAsDouble(add[1]), 0d);
								Double d2 = ObjectUtils.firstNonNull(myModel.getAsDouble(add[0]), 0d);
								esistente.put(add[1], d1 + d2);
							}
						}
						// e li salva
						db.updateRecords(toTab, esistenti);
						db.flagAutoSync();
					}
					continue; // continua con il prossimo record
				}
			}
			// The TO field definitions are loaded lazily, at most once, and only if a new row is
			// needed.
			if (myFields == null) {
				myFields = db.modelForTable("so_fields", null, null, "tablename = ? COLLATE NOCASE", new String[] {toTab});
			}
			// The new row inherits eli and arc from the saved record and records the source table
			// in tap. Mapped values are keyed by target field and built under a random gguid.
			Map<String, Object> nuoviDati = new HashMap<>();
			nuoviDati.put("eli", values.get("eli"));
			nuoviDati.put("arc", values.get("arc"));
			nuoviDati.put("gguidp", gguidp);
			nuoviDati.put("ind", indice++);
			nuoviDati.put("tap", tab.getNomeTabella());
			for (String[] ab : abbiList) {
				nuoviDati.put(ab[1], myModel.get(ab[0]));
			}
			ContentValues nuovo = SynconeUtils.recordToContentValues(SynconeUtils.buildRecord(SynconeUtils.randomGguid(), myFields, nuoviDati, null, false, null).values());
			collectorNuovi.add(nuovo);
		}
		// inserisce i record
		if (!collectorNuovi.isEmpty()) {
			db.updateRecords(toTab, collectorNuovi);
			db.flagAutoSync();
		}
		
		if (openedHere) db.closeDatabase();
	}
	
	/**
	 * Every rule's TO rows for this gguidp are deleted, and flagAutoSync is called even when none
	 * were found.
	 */
	public static void pulisci(Syncone db, SynconeTable tab, String gguidp) {
		JSONArray estrazioni = tab.getParametriOrEmpty().optJSONArray("extractions");
		if (estrazioni == null || estrazioni.length() < 1) return;
		
		boolean openedHere = db.openDatabase();
		
		for (int i = 0; i < estrazioni.length(); i++) {
			JSONObject estrazione = estrazioni.optJSONObject(i);
			if (estrazione == null) continue;
			try {
				String toTab = estrazione.getString("TO");
				db.killRecords(toTab, db.modelForTable(toTab, null, null, "gguidp = ?", new String[] {gguidp}));
				db.flagAutoSync();
			} catch (JSONException e) {
				Timber.w(e);
			}
		}
		
		if (openedHere) db.closeDatabase();
	}
	
}
