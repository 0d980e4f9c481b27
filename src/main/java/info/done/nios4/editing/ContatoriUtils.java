/*
 * Counter numbering for cloud databases goes through two requests to the master web service, each
 * sent with the database name as the query parameter idu. incrementContatoriFromCloud sends the
 * wanted increment per counter and turns the reply into arrays of assigned numbers and previous
 * formats. loadContatoriFromCloud downloads the counter rows and writes them into the local
 * so_counters table. In both, the anonymous listener turns each outcome into a call on the
 * caller's callback, so callers wait on the callback rather than on a return value.
 */
package info.done.nios4.editing;

import android.content.ContentValues;
import android.content.Context;

import com.lorenzostanco.utils.Request;

import info.done.nios4.master.Database;
import info.done.nios4.master.MasterWS;
import info.done.syncone.Syncone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contatori di un database in cloud: li incrementa sul server master (che assegna i numeri) e ne
 * ricarica i valori nella copia locale (so_counters). I callback arrivano sul thread principale.
 */
public final class ContatoriUtils {

  /**
   * Outcome of an increment request: assigned numbers, a connection failure, or any other error.
   */
  public interface CloudIncrementCallback {
    /**
     * @param incrementati        per contatore, i numeri assegnati (l'ultimo è il più recente)
     * @param formatoriprecedenti per contatore, il formato prima dell'incremento
     */
    void OnContatoriCloudIncremented(Map<String, Long[]> incrementati, Map<String, String> formatoriprecedenti, long timestamp);

    /**
     * Called when the service reports errorCode "connection", so the caller can tell a missing
     * network from other failures.
     */
    void OnContatoriCloudNoNetwork();

    void OnContatoriCloudError(String errId, String msg);
  }

  /**
   * Outcome of a load request. There is no separate no-network case: a connection failure arrives
   * as an error.
   */
  public interface CloudLoadCallback {
    void OnContatoriCloudLoaded();

    void OnContatoriCloudError(String errId, String msg);
  }

  /**
   * Richiesta "counters_increment": corpo {"counters": {nome: incremento}}; risposta
   * {"counters": {nome: [numeri]}, "formats": {nome: formato}, "timestamp": tid}
   */
  public static void incrementContatoriFromCloud(Context context, Database db, Map<String, Long> incrementi, CloudIncrementCallback callback) {
    // The map is copied into a HashMap of Object values to fit the JSONObject constructor. A JSON
    // failure is reported as error id "json", and no request is sent.
    JSONObject body = new JSONObject();
    try {
      body.put("counters", new JSONObject(new HashMap<String, Object>(incrementi)));
    } catch (JSONException e) {
      callback.OnContatoriCloudError("json", e.getMessage());
      return;
    }
    new MasterWS(context, false, false, false).addEventListener(new Request.EventListener<JSONObject>() {
      @Override
      public void onSuccess(String tag, JSONObject response) {
        Map<String, Long[]> incrementati = new HashMap<>();
        Map<String, String> formati = new HashMap<>();
        // Missing "counters" or "formats" objects are tolerated: the result maps then stay empty
        // or lack formats.
        JSONObject counters = response.optJSONObject("counters");
        JSONObject formats = response.optJSONObject("formats");
        if (counters != null) {
          for (Iterator<String> it = counters.keys(); it.hasNext(); ) {
            String nome = it.next();
            JSONArray numeri = counters.optJSONArray(nome);
            // A counter whose value is not an array gets an empty array. For example {"a": 5}
            // yields a → [].
            Long[] n = new Long[numeri != null ? numeri.length() : 0];
            for (int i = 0; i < n.length; i++) n[i] = numeri.optLong(i);
            incrementati.put(nome, n);
            // A format is kept only for counters listed under "counters". Formats for any other
            // names are dropped.
            if (formats != null && formats.has(nome)) formati.put(nome, formats.optString(nome));
          }
        }
        // A missing timestamp is passed as 0, the optLong default.
        callback.OnContatoriCloudIncremented(incrementati, formati, response.optLong("timestamp"));
      }

      @Override
      public void onError(String tag, String errorCode, String message) {
        // Only "connection" goes to the no-network callback. Every other code, with its message,
        // goes to OnContatoriCloudError.
        if ("connection".equals(errorCode)) callback.OnContatoriCloudNoNetwork();
        else callback.OnContatoriCloudError(errorCode, message);
      }
    }).request("counters_increment", query(db), body);
  }

  /**
   * Richiesta "counters_load": risposta {"counters": [righe di so_counters]}, scritte nel database locale
   */
  public static void loadContatoriFromCloud(Context context, Database db, CloudLoadCallback callback) {
    new MasterWS(context, false, false, false).addEventListener(new Request.EventListener<JSONObject>() {
      @Override
      public void onSuccess(String tag, JSONObject response) {
        // Each array element is a JSON object holding one so_counters row, keyed by column name.
        JSONArray counters = response.optJSONArray("counters");
        List<ContentValues> righe = new ArrayList<>();
        for (int i = 0; counters != null && i < counters.length(); i++) {
          JSONObject c = counters.optJSONObject(i);
          // Elements that are not objects are skipped rather than written as empty rows.
          if (c == null) continue;
          ContentValues riga = new ContentValues();
          for (Iterator<String> it = c.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = c.opt(k);
            // Numbers are stored as long, so a decimal such as 3.7 becomes 3. JSON null is left
            // out of the row, and any other value is stored as its text.
            if (v instanceof Number) riga.put(k, ((Number) v).longValue());
            else if (v != null && v != JSONObject.NULL) riga.put(k, v.toString());
          }
          righe.add(riga);
        }
        Syncone syncone = db.syncone(context);
        // The database is closed afterwards only if this call opened it, so a connection opened
        // elsewhere stays open.
        boolean opened = syncone.openDatabase();
        // An empty reply writes nothing and still counts as loaded.
        boolean done = righe.isEmpty() || syncone.updateRecords("so_counters", righe);
        if (opened) syncone.closeDatabase();
        // A failed write is reported with error id "save" and a null message.
        if (done) callback.OnContatoriCloudLoaded();
        else callback.OnContatoriCloudError("save", null);
      }

      @Override
      public void onError(String tag, String errorCode, String message) {
        callback.OnContatoriCloudError(errorCode, message);
      }
    }).request("counters_load", query(db), new JSONObject());
  }

  /**
   * Both requests identify the database only by its name, sent as idu.
   */
  private static Map<String, String> query(Database db) {
    Map<String, String> query = new HashMap<>();
    query.put("idu", db.name);
    return query;
  }

}
