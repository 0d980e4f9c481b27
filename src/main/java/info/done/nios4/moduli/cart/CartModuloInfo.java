/*
 * Reads the module's param JSON once and answers each setting from it on demand, so missing keys
 * give defaults: empty strings, false, or 1 for the step. The two scripts are the exception. Their
 * gguids are resolved to code in the constructor, within one database opening, and stay null
 * without a Syncone. getDocumento wraps the same param together with the document script.
 */
package info.done.nios4.moduli.cart;

import android.content.ContentValues;

import androidx.annotation.Nullable;

import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.script.ScriptUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeJSONUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cart settings of a module (so_forms.param, keys "oo_..."): whether it has a cart, the
 * quantity step and script, free quantities, the variants table and the document the cart turns
 * into. Scripts are read only when a Syncone is given.
 */
public class CartModuloInfo {

	/**
	 * The document a confirmed cart becomes: its table, the rows table with the fields that take
	 * the item gguid and quantity, and {"TO","FROM"} mappings from the item and its variant. A
	 * script, when set, builds the document instead.
	 */
	public static class Documento {
		/**
		 * The same object as the enclosing info's param.
		 */
		private final JSONObject param;
		private final String script;

		Documento(JSONObject param, @Nullable String script) {
			this.param = param;
			this.script = script;
		}

		public boolean hasScript() {
			// A blank script counts as none.
			return StringUtils.isNotBlank(script);
		}
		public String getScript() {
			return script;
		}
		public String getTablename() {
			return param.optString("oo_tabledocument");
		}
		public String getRowTablename() {
			return param.optString("oo_tabledocumentrows");
		}
		public boolean hasRowGGUID() {
			return StringUtils.isNotBlank(getRowFieldnameGGUID());
		}
		public String getRowFieldnameGGUID() {
			// The raw value passes through Operazionale.nomeCampoInChiaveEspressione, and
			// hasRowGGUID checks that result rather than the raw value; the quantity field works
			// the same way.
			return Operazionale.nomeCampoInChiaveEspressione(param.optString("oo_fielddocumentrowgguid"));
		}
		public boolean hasRowQta() {
			return StringUtils.isNotBlank(getRowFieldnameQta());
		}
		public String getRowFieldnameQta() {
			return Operazionale.nomeCampoInChiaveEspressione(param.optString("oo_fielddocumentrowqty"));
		}
		public boolean hasRowAbbinamenti() {
			// Present only when the key holds a JSON array; any other value reads as none.
			return getRowAbbinamenti() != null;
		}
		public JSONArray getRowAbbinamenti() {
			return param.optJSONArray("oo_documentrowmatches");
		}
		public boolean hasRowAbbinamentiVarianti() {
			return getRowAbbinamentiVarianti() != null;
		}
		public JSONArray getRowAbbinamentiVarianti() {
			return param.optJSONArray("oo_documentrowmatchesvariants");
		}
	}

	private final JSONObject param;
	private String qtaScript = null;
	private String documentoScript = null;

	public CartModuloInfo(@Nullable Syncone syncone, @Nullable ContentValues modulo) {
		param = SynconeJSONUtils.parseJSONObject(modulo != null ? modulo.getAsString("param") : null);
		if (syncone != null) {
			// The database is closed afterwards only when openDatabase returned true, so both
			// scripts are read within one opening.
			boolean doClose = syncone.openDatabase();
			qtaScript = loadScript(syncone, param.optString("oo_scriptcartqty"));
			documentoScript = loadScript(syncone, param.optString("oo_scriptdocument"));
			if (doClose) syncone.closeDatabase();
		}
	}

	@Nullable
	private static String loadScript(Syncone syncone, String gguid) {
		// A blank gguid skips the lookup and gives null; otherwise the code comes from the
		// so_scriptslua record with that gguid.
		return StringUtils.isBlank(gguid) ? null : ScriptUtils.getScriptCode(syncone.modelForTable("so_scriptslua", gguid));
	}

	public boolean hasCart() {
		return SynconeJSONUtils.optTruthy(param, "oo_cart");
	}

	public boolean hasQtaScript() {
		return StringUtils.isNotBlank(qtaScript);
	}
	public String getQtaScript() {
		return qtaScript;
	}
	public double getQtaStep() {
		// A missing or non-numeric value gives 1, and so does 0 or less: "0" gives 1, while "0.5"
		// stays 0.5.
		double step = param.optDouble("oo_cartqtystep", 1);
		return step > 0 ? step : 1;
	}
	public boolean isQtaLibera() {
		return SynconeJSONUtils.optTruthy(param, "oo_cartqtyfree");
	}

	public boolean hasVarianti() {
		return StringUtils.isNotBlank(getVariantiTablename());
	}
	public String getVariantiTablename() {
		return param.optString("oo_tablevariants");
	}
	/** An SQL condition on the variants table. */
	public String getVariantiCondizione() {
		// An empty string when the key is unset.
		return param.optString("oo_conditionvariants");
	}
	public boolean hasVariantiFiltro() {
		return StringUtils.isNotBlank(getVariantiFiltroFieldname());
	}
	public String getVariantiFiltroFieldname() {
		return Operazionale.nomeCampoInChiaveEspressione(param.optString("oo_fieldfiltervariants"));
	}

	public Documento getDocumento() {
		// A new wrapper on each call, over the same param and the script read in the constructor.
		return new Documento(param, documentoScript);
	}
}
