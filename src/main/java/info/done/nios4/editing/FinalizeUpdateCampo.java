/*
 * Pushes values that the editor stored in a field's userInfo into related fields of the same
 * record structure. A type 20 field sets its "gguid_" key field, then copies values from the
 * referenced record through its ABBI mappings, and also from its "subtab" record. Those mappings
 * can reach another type 20 field, which is handled recursively. A type 22 field only sets its key
 * field. A type 24 field writes latitude and longitude into its dat_, lat_ and lng_ fields.
 * userInfo is cleared after reading, so each staged value is used once, and the methods return the
 * names of the fields they touched.
 */
package info.done.nios4.editing;

import android.content.ContentValues;
import android.content.Context;

import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.master.DatabaseManager;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public final class FinalizeUpdateCampo {

	/**
	 * All staged keys are read before userInfo is cleared, and it is cleared even when struttura
	 * is null. A blank staged gguid clears the key field only if the field itself is empty;
	 * otherwise the old key stays. The key name is returned either way.
	 */
	public static Set<String> finalizeUpdateCampoSottotabella(SynconeCampo campo, Map<String, SynconeCampo> struttura, Context contesto, Operazionale.DataSource dataSource) {
		Set<String> ritorno = new HashSet<>();
		if (campo.getTipoCampo() != 20) return ritorno;
		String gguid = campo.getUserInfoValueAsString("editor_sottotabella_gguid");
		String gguid_sub = campo.getUserInfoValueAsString("editor_sottotabella_gguid_sub");
		boolean salta_abbi = campo.getUserInfoValueAsBoolean("editor_sottotabella_skip_abbinamenti", false);
		boolean ignore_text = campo.getUserInfoValueAsBoolean("editor_sottotabella_ignore_free_text", false);
		campo.getUserInfo().clear();
		
		if (struttura == null) return ritorno;
		SynconeCampo foreignKeyField = struttura.get("gguid_" + campo.getNomeCampo());
		Set<String> prevedibile_usato = new HashSet<>();
		if (foreignKeyField != null) {
			if (StringUtils.isNotBlank(gguid)) {
				foreignKeyField.setObj(gguid);
			} else {
				if (campo.isEmpty()) {
					foreignKeyField.setObj(null);
				}
			}
			ritorno.add(foreignKeyField.getNomeCampo());
			
			// Mappings use the key field's current value, which may have been set before this call
			// rather than just above.
			if (!salta_abbi && !foreignKeyField.isEmpty() && campo.getJsonParametri() != null) {
				// gestisci l'abbinamento
				String ntab = campo.getJsonParametri().optString("ntab");
				JSONArray abbi = campo.getJsonParametri().optJSONArray("ABBI");
				if (StringUtils.isNotBlank(ntab) && abbi != null) {
					// caso speciale: con testo libero da non ignorare, salta l'abbinamento verso il campo stesso
					boolean caso_speciale = !ignore_text && campo.getJsonParametri() != null && campo.getJsonParametri().optInt("txt") > 0;
					// esegui
					Set<String> set = finalizeUpdateCampoSottotabellaAbbinamenti(
						campo, struttura, contesto, dataSource, ntab, foreignKeyField.getObj().toString(), abbi, caso_speciale);
					prevedibile_usato.addAll(set);
					ritorno.addAll(set);
				}
			}
		}
		// Only the first "subtab" entry is used. The names written by the main mappings are passed
		// along, so non-empty fields already filled there are not overwritten. A missing subtab,
		// first entry or ntab throws JSONException, which cancels this step.
		if (!salta_abbi && StringUtils.isNotBlank(gguid_sub) && campo.getJsonParametri() != null) {
			// esegui l'abbinamento per la sottotabella
			try {
				JSONArray subtab = campo.getJsonParametri().getJSONArray("subtab");
				JSONObject subtab_single = subtab.getJSONObject(0);
				String ntab = StringUtils.defaultIfBlank(subtab_single.getString("ntab"), null);
				JSONArray abbi = subtab_single.optJSONArray("ABBI");
				if (ntab != null && abbi != null) {
					ritorno.addAll(finalizeUpdateCampoSottotabellaAbbinamenti(
						campo, struttura, contesto, dataSource, ntab, gguid_sub, abbi, false, prevedibile_usato));
				}
			} catch (JSONException je) {
				// parametri della sottotabella non validi: nessun abbinamento
			}
		}
		
		return ritorno;
	}
	/**
	 * Starts with an empty written-fields set, so nothing is protected from being overwritten.
	 */
	private static Set<String> finalizeUpdateCampoSottotabellaAbbinamenti(SynconeCampo campo, Map<String, SynconeCampo> struttura, Context contesto, Operazionale.DataSource dataSource, String ntab, String gguid, JSONArray abbi, boolean salta_gguid) {
		return finalizeUpdateCampoSottotabellaAbbinamenti(campo, struttura, contesto, dataSource, ntab, gguid, abbi, salta_gguid, new HashSet<>());
	}
	/**
	 * Reads the ntab record with this gguid and evaluates each FROM expression on it. The result
	 * goes into every local field named in TO. The returned set holds the fields written here and
	 * the names reported by nested type 20 calls; prevedibile_usato also records every field written.
	 */
	private static Set<String> finalizeUpdateCampoSottotabellaAbbinamenti(SynconeCampo campo, Map<String, SynconeCampo> struttura, Context contesto, Operazionale.DataSource dataSource, String ntab, String gguid, JSONArray abbi, boolean salta_gguid, Set<String> prevedibile_usato) {
		Syncone db = DatabaseManager.getCurrentSynconeNN(contesto);
		boolean dbOpenedHere = db.openDatabase();
		// remoteModel may be null when no ntab record has this gguid. Formulas are still
		// evaluated, but nested subtable handling below is skipped.
		ContentValues remoteModel = db.modelForTable(ntab, gguid);
		List<ContentValues> myFields = db.modelForTable("so_fields", null, null, "tablename = ? COLLATE NOCASE", new String[] {ntab});
		Map<String, Map<String, Object>> formatInfo = SynconeUtils.buildFormatInfo(myFields);

		String sk = campo.getNomeCampo();
		Set<String> ritorno = new HashSet<>();
	
		// cerca gli abbinamenti per aggiornare i campi
		for (int i = 0; i < abbi.length(); i++) {
			JSONObject cursor = abbi.optJSONObject(i);
			if (cursor == null) continue;
			// estrai i nomi di campi locali
			Set<String> local = Operazionale.expressionFieldsNames(cursor.optString("TO")).get("local");
			if (local == null) continue;
			for (String name : local) {
				// salta l'abbinamento verso il campo stesso se richiesto
				if (name.equals(sk) && salta_gguid) continue;
				SynconeCampo struttura_sk = struttura.get(name);
				// salta se il campo non è in struttura
				if (struttura_sk == null) continue;
				// controlla se ha già usato quel campo
				String formula = cursor.optString("FROM");
				// A field counts as already used when an earlier mapping wrote it. It is skipped
				// only if it now holds a value; empty ones are filled again.
				if (prevedibile_usato.contains(name) && !struttura_sk.isEmpty()) {
					Timber.v("ABBINAMENTO PER %s.%s: %s.%s -> %s.%s (saltato per non sovrascrivere)", campo.getNomeTabella(), sk, ntab, formula, struttura_sk.getNomeTabella(), name);
					continue; // evita di sovrascrivere un campo già valorizzato
				}
				Timber.v("ABBINAMENTO PER %s.%s: %s.%s -> %s.%s", campo.getNomeTabella(), sk, ntab, formula, struttura_sk.getNomeTabella(), name);
				// valuta l'espressione; le informazioni di formato servono solo per i gruppi di tipo 1 e 7
				int destType = struttura_sk.getTipoCampo();
				boolean usaFormato = Objects.equals(SynconeCampo.GRUPPI_TIPI_CAMPO.get(destType), 1)
						|| Objects.equals(SynconeCampo.GRUPPI_TIPI_CAMPO.get(destType), 7);
				String calculated_value = Operazionale.stringByReplacingVariableDescription(contesto, formula, remoteModel, dataSource, usaFormato ? formatInfo : null);
				// se è sottotabella, scandaglia
				if (destType == 20 && (!name.equals(sk) && remoteModel != null)) {
					String obj_key = "gguid_" + Operazionale.nomeCampoInChiaveEspressione(formula);
					struttura_sk.getUserInfo().put("editor_sottotabella_gguid", remoteModel.getAsString(obj_key));
					struttura_sk.setObj(calculated_value);
					ritorno.addAll(finalizeUpdateCampoSottotabella(struttura_sk, struttura, contesto, dataSource));
				} else {
					struttura_sk.setObj(calculated_value);
				}
				prevedibile_usato.add(name);
				ritorno.add(name);
			}
		}

		if (dbOpenedHere) db.closeDatabase();
		
		return ritorno;
	}

	/**
	 * Same key-field handling as for type 20, with no mappings, and only type 22 fields are
	 * handled.
	 */
	public static Set<String> finalizeUpdateCampoAlbero(SynconeCampo campo, Map<String, SynconeCampo> struttura) {
		Set<String> ritorno = new HashSet<>();
		if (campo.getTipoCampo() != 22) return ritorno;
		String gguid = campo.getUserInfoValueAsString("editor_albero_gguid");
		campo.getUserInfo().clear();
		
		if (struttura == null) return ritorno;
		SynconeCampo foreignKeyField = struttura.get("gguid_" + campo.getNomeCampo());
		if (foreignKeyField != null) {
			if (StringUtils.isNotBlank(gguid)) {
				foreignKeyField.setObj(gguid);
			} else {
				if (campo.isEmpty()) {
					foreignKeyField.setObj(null);
				}
			}
			ritorno.add(foreignKeyField.getNomeCampo());
		}
		
		return ritorno;
	}

	/**
	 * Only type 24 fields are handled. The staged coordinates go through objToDouble before
	 * userInfo is cleared, which happens even when struttura is null.
	 */
	public static void finalizeUpdateCampoPosizioneGeografica(SynconeCampo campo, Map<String, SynconeCampo> struttura) {
		if (campo.getTipoCampo() != 24) return;
		double newLat = SynconeCampo.objToDouble(campo.getUserInfo().get("editor_lat"));
		double newLng = SynconeCampo.objToDouble(campo.getUserInfo().get("editor_lng"));
		campo.getUserInfo().clear();
		
		if (struttura == null) return;
		SynconeCampo dat = struttura.get("dat_" + campo.getNomeCampo());
		SynconeCampo lat = struttura.get("lat_" + campo.getNomeCampo());
		SynconeCampo lng = struttura.get("lng_" + campo.getNomeCampo());
		if (dat != null) {
			try {
				JSONObject geolatlng = new JSONObject();
				geolatlng.put("lat", newLat);
				geolatlng.put("lng", newLng);
				// dat stores the pair as JSON text, for example {"lat":45.1,"lng":9.2}.
				// JSONObject.put rejects NaN or infinite doubles, and then dat is set to "".
				dat.setObj(geolatlng.toString());
			} catch (JSONException e) {
				dat.setObj("");
			}
		}
		// lat and lng are written only when both fields exist, so they are never updated one
		// without the other.
		if (lat != null && lng != null) {
			lat.setObj(newLat);
			lng.setObj(newLng);
		}
	}

}
