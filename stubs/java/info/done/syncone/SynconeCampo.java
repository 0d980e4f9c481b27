/*
 * Stand-in for the maker's SQLite data and sync library (info.done.syncone), written from its
 * callers: one field of a record, its so_fields definition and its value.
 */
package info.done.syncone;

import android.content.ContentValues;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SynconeCampo {

	public interface Owner {
		void didChangeObject(SynconeCampo campo, Object newValue);
	}

	/**
	 * Field type to its group: 1 numbers, 2 text, 3 checkbox, 4 files and images, 5 lists and
	 * states, 6 links to records and trees, 7 date and time, 8 position, 9 headers.
	 */
	public static final Map<Integer, Integer> GRUPPI_TIPI_CAMPO = new HashMap<>();
	static {
		int[][] groups = {{0, 2}, {2, 4}, {4, 3}, {5, 1}, {9, 1}, {10, 1}, {11, 9}, {12, 5}, {17, 1}, {18, 7}, {20, 6}, {21, 5},
				{22, 6}, {24, 8}, {27, 5}, {29, 6}, {30, 4}, {31, 6}, {33, 2}, {1092, 5}};
		for (int[] g : groups) GRUPPI_TIPI_CAMPO.put(g[0], g[1]);
	}

	private String nomeTabella;
	private String nomeCampo;
	private int tipoCampo;
	private String etichetta;
	private String etichettaColonna;
	private JSONObject parametri;
	private JSONObject stile;
	private long permessiVisualizzazione = Integer.MAX_VALUE;
	private long permessiEditazione = Integer.MAX_VALUE;
	private boolean visualizzaColonna = true;
	private int larghezzaColonna = 150;
	private int indice;
	private int indiceColonna;
	private Object obj;
	private Owner owner;
	private final Map<String, Object> userInfo = new HashMap<>();

	public SynconeCampo(ContentValues field) {
		this(field, null, null, null);
	}

	public SynconeCampo(ContentValues field, Object value, Owner owner, String gguid) {
		this(field.getAsString("tablename"), field.getAsString("fieldname"), field.getAsInteger("fieldtype") == null ? 0 : field.getAsInteger("fieldtype"), value, owner, gguid);
		etichetta = field.getAsString("fieldlabel");
		etichettaColonna = field.getAsString("fieldlabel2");
		setJsonParametri(field.getAsString("param"));
		setJsonStile(field.getAsString("style"));
		if (field.getAsLong("displayable") != null) permessiVisualizzazione = field.getAsLong("displayable");
		if (field.getAsLong("editable") != null) permessiEditazione = field.getAsLong("editable");
		if (field.getAsLong("viewcolumn") != null) visualizzaColonna = field.getAsLong("viewcolumn") != 0;
		if (field.getAsInteger("ind") != null) indice = field.getAsInteger("ind");
	}

	/** A copy of template's definition with another value. */
	public SynconeCampo(SynconeCampo template, Object value, Owner owner, String gguid) {
		this(template.nomeTabella, template.nomeCampo, template.tipoCampo, value, owner, gguid);
		etichetta = template.etichetta;
		etichettaColonna = template.etichettaColonna;
		parametri = template.parametri == null ? null : SynconeJSONUtils.parseJSONObject(template.parametri.toString());
		stile = template.stile == null ? null : SynconeJSONUtils.parseJSONObject(template.stile.toString());
		permessiVisualizzazione = template.permessiVisualizzazione;
		permessiEditazione = template.permessiEditazione;
		visualizzaColonna = template.visualizzaColonna;
		larghezzaColonna = template.larghezzaColonna;
		indice = template.indice;
		indiceColonna = template.indiceColonna;
	}

	public SynconeCampo(String nomeCampo, int tipoCampo, Object value, Owner owner, String gguid) {
		this(null, nomeCampo, tipoCampo, value, owner, gguid);
	}

	public SynconeCampo(String nomeTabella, String nomeCampo, int tipoCampo, Object value, Owner owner, String gguid) {
		this.nomeTabella = nomeTabella;
		this.nomeCampo = nomeCampo;
		this.tipoCampo = tipoCampo;
		this.obj = value;
		this.owner = owner;
	}

	public String getNomeCampo() { return nomeCampo; }
	public String getNomeTabella() { return nomeTabella; }
	public int getTipoCampo() { return tipoCampo; }
	public String getEtichetta() { return etichetta; }
	public void setEtichetta(String etichetta) { this.etichetta = etichetta; }
	public void setEtichettaColonna(String etichettaColonna) { this.etichettaColonna = etichettaColonna; }
	public void setLarghezzaColonna(int larghezzaColonna) { this.larghezzaColonna = larghezzaColonna; }
	public boolean getVisualizzaColonna() { return visualizzaColonna; }
	public void setVisualizzaColonna(boolean visualizzaColonna) { this.visualizzaColonna = visualizzaColonna; }
	public long getPermessiVisualizzazione() { return permessiVisualizzazione; }
	public void setPermessiVisualizzazione(long permessi) { this.permessiVisualizzazione = permessi; }
	public long getPermessiEditazione() { return permessiEditazione; }
	public void setPermessiEditazione(long permessi) { this.permessiEditazione = permessi; }
	public int getIndice() { return indice; }
	public void setIndice(int indice) { this.indice = indice; }
	public void setIndiceColonna(int indiceColonna) { this.indiceColonna = indiceColonna; }
	public void setOwner(Owner owner) { this.owner = owner; }

	public JSONObject getJsonParametri() { return parametri; }

	/** The live object: changes to it stay in the campo. */
	public JSONObject getJsonParametriOrEmpty() {
		if (parametri == null) parametri = new JSONObject();
		return parametri;
	}

	public void setJsonParametri(String json) { parametri = json == null || json.trim().isEmpty() ? null : SynconeJSONUtils.parseJSONObject(json); }
	public void setJsonParametri(JSONObject json) { parametri = json; }
	public JSONObject getJsonStile() { return stile; }

	public JSONObject getJsonStileOrEmpty() {
		if (stile == null) stile = new JSONObject();
		return stile;
	}

	public void setJsonStile(String json) { stile = json == null || json.trim().isEmpty() ? null : SynconeJSONUtils.parseJSONObject(json); }
	public void setJsonStile(JSONObject json) { stile = json; }

	/** Never null: an empty value reads as 0 for numbers and "" otherwise. */
	public Object getObj() {
		if (obj != null) return obj;
		return isNumber(tipoCampo) || tipoCampo == 4 ? (Object) 0L : "";
	}

	/** Sets the value and tells the owner. */
	public void setObj(Object value) {
		obj = value;
		if (owner != null) owner.didChangeObject(this, value);
	}

	public boolean isEmpty() {
		return obj == null || obj.toString().trim().isEmpty();
	}

	public Map<String, Object> getUserInfo() { return userInfo; }

	public String getUserInfoValueAsString(String key) {
		Object o = userInfo.get(key);
		return o == null ? null : o.toString();
	}

	public boolean getUserInfoValueAsBoolean(String key, boolean defaultValue) {
		Object o = userInfo.get(key);
		return o == null ? defaultValue : o instanceof Boolean ? (Boolean) o : objToLong(o) != 0 || "true".equalsIgnoreCase(o.toString());
	}

	// Field types

	public static boolean isTID(int type) {
		return type == 18;
	}

	/** Numbers, TIDs and the checkbox. */
	public static boolean isNumber(int type) {
		return type == 4 || type == 5 || type == 9 || type == 10 || type == 17 || type == 18;
	}

	public static boolean isRealNumber(int type) {
		return type == 5 || type == 10;
	}

	public static boolean isNumberDisplayed(int type) {
		return type == 5 || type == 9 || type == 10 || type == 17;
	}

	public static boolean isImage(Integer type) {
		return type != null && type == 30;
	}

	public static boolean isFileOrImage(Integer type) {
		return type != null && (type == 2 || type == 30);
	}

	public static double objToDouble(Object o) {
		if (o instanceof Number) return ((Number) o).doubleValue();
		if (o instanceof Boolean) return (Boolean) o ? 1 : 0;
		try {
			return o == null ? 0 : Double.parseDouble(o.toString().trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static long objToLong(Object o) {
		if (o instanceof Number) return ((Number) o).longValue();
		return (long) objToDouble(o);
	}
}
