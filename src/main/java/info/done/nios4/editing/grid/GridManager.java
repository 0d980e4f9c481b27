/*
 * Keeps in memory the rows of a table, or only the rows whose gguidp is a given parent record, and
 * saves them later in one pass. Rows are loaded or restored from a Bundle, then edited through
 * addRow, removeRow and changes made by each field, which call back through didChangeObject. Every
 * change sets the dirty flag and runs the change listener, which the grid view uses to redraw.
 * Before saving, the caller runs the checks and the counter numbering. saveChanges writes all
 * rows, deletes the removed ones, and clears the pending state only when both steps succeed.
 */
package info.done.nios4.editing.grid;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import info.done.nios4.R;
import info.done.nios4.editing.ContatoriUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeContatore;
import info.done.syncone.SynconeFileManager;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeTable;
import info.done.syncone.SynconeTranslations;
import info.done.syncone.SynconeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.lang3.StringUtils;

/**
 * Righe di una tabella (tutte, o quelle figlie di un record se è dato gguidp): caricamento,
 * aggiunta, eliminazione, controlli e salvataggio.
 */
public class GridManager implements SynconeCampo.Owner {

  public interface ContatoriCloudCallback {
    void done();
  }

  private final FragmentActivity activity;
  private final Syncone syncone;
  private final SynconeFileManager fileManager;
  private final String gguidp;
  private final String tableName;
  private final SynconeTable table;
  private final List<ContentValues> fields;

  /**
   * Each row maps a field name to its SynconeCampo, built from the same so_fields list, with this
   * object as owner.
   */
  private final List<Map<String, SynconeCampo>> rows = new ArrayList<>();
  /**
   * Gguids of removed rows, waiting for killRecords in saveChanges. Kept as an ArrayList so it can
   * go into a Bundle.
   */
  private final ArrayList<String> removed = new ArrayList<>();
  /**
   * Gguids generated by addRow since the last successful save. Only these rows get counter
   * numbers.
   */
  private final Set<String> nuove = new HashSet<>();
  private boolean changes = false;
  private Runnable changeListener;

  /**
   * @param gguidp record padre delle righe, o null per tutta la tabella
   */
  public GridManager(FragmentActivity activity, Syncone syncone, SynconeFileManager fileManager, String gguidp, String tableName) {
    this.activity = activity;
    this.syncone = syncone;
    this.fileManager = fileManager;
    this.gguidp = gguidp;
    this.tableName = tableName;
    // Table metadata is the first so_tables row that matches the name, ignoring case. Fields
    // exclude those flagged eli, and their order is the column order used everywhere.
    this.table = new SynconeTable(Syncone.getFirst(syncone.modelForTable("so_tables", null, null, "tablename = ? COLLATE NOCASE", new String[]{tableName})));
    this.fields = syncone.modelForTable("so_fields", null, null, "tablename = ? COLLATE NOCASE AND eli = 0", new String[]{tableName});
  }

  public SynconeTable getTable() {
    return table;
  }

  public String getTableName() {
    return tableName;
  }

  public List<ContentValues> getFields() {
    return fields;
  }

  public List<Map<String, SynconeCampo>> getRows() {
    return rows;
  }

  public Syncone getSyncone() {
    return syncone;
  }

  void setChangeListener(Runnable changeListener) {
    this.changeListener = changeListener;
  }


  //
  // Righe
  //

  public void loadRowsFromDB() {
    // A reload drops unsaved additions and removals, so it must not run while edits are pending
    // that should be kept.
    rows.clear();
    removed.clear();
    changes = false;
    ListOrderedMap<String, Boolean> ordine = new ListOrderedMap<>();
    // Rows are ordered by their "ind" position, ascending.
    ordine.put("ind", true);
    List<ContentValues> records = gguidp == null
        ? syncone.modelForTable(tableName, null, ordine, "eli = 0", null)
        : syncone.modelForTable(tableName, null, ordine, "eli = 0 AND gguidp = ?", new String[]{gguidp});
    for (ContentValues record : records) {
      rows.add(SynconeUtils.buildRecord(record.getAsString("gguid"), fields, record, this));
    }
    // buildRecord assegna il gguid, che non è una modifica
    changes = false;
  }

  /**
   * Aggiunge una riga vuota (con i riferimenti al padre, se c'è)
   *
   * @return l'indice della nuova riga
   */
  public int addRow(Map<String, Object> values) {
    ContentValues record = new ContentValues();
    if (values != null) {
      for (Map.Entry<String, Object> e : values.entrySet()) {
        // Null values are skipped and all other values are stored as strings, leaving conversion
        // to the fields.
        if (e.getValue() != null) record.put(e.getKey(), e.getValue().toString());
      }
    }
    record.put("eli", 0);
    // The position is 1-based after the last row, so with 3 rows the new row gets ind 4.
    record.put("ind", rows.size() + 1);
    if (gguidp != null) {
      record.put("gguidp", gguidp);
      // setParentTableName must be called before this, or "tap" is written as an empty string.
      record.put("tap", StringUtils.defaultString(parentTableName));
    }
    String gguid = SynconeUtils.randomGguid();
    nuove.add(gguid);
    rows.add(SynconeUtils.buildRecord(gguid, fields, record, this));
    notifyChange();
    return rows.size() - 1;
  }

  private String parentTableName;

  /**
   * Tabella del record padre, scritta in "tap" delle righe nuove
   */
  public void setParentTableName(String parentTableName) {
    this.parentTableName = parentTableName;
  }

  public void removeRow(int index) {
    Map<String, SynconeCampo> row = rows.remove(index);
    SynconeCampo gguid = row.get("gguid");
    // The row leaves the list at once, but its record is deleted only by saveChanges.
    if (gguid != null) removed.add(gguid.getObj().toString());
    notifyChange();
  }

  @Override
  public void didChangeObject(SynconeCampo campo, Object newValue) {
    notifyChange();
  }

  private void notifyChange() {
    changes = true;
    if (changeListener != null) changeListener.run();
  }


  //
  // Controlli
  //

  /**
   * I campi con parametro "OBB" non possono restare vuoti
   */
  public boolean checkObbligatori() {
    return checkObbligatori(activity, fields, rows);
  }

  public static boolean checkObbligatori(Context context, List<ContentValues> fields, List<Map<String, SynconeCampo>> rows) {
    for (Map<String, SynconeCampo> row : rows) {
      for (ContentValues field : fields) {
        SynconeCampo campo = row.get(field.getAsString("fieldname"));
        // The first empty required field, taken in row order and then field order, shows one
        // dialog and stops the check.
        if (campo != null && SynconeJSONUtils.optTruthy(SynconeJSONUtils.parseJSONObject(field.getAsString("param")), "OBB") && campo.isEmpty()) {
          showError(context, campo);
          return false;
        }
      }
    }
    return true;
  }

  public boolean checkLimitiDatabase(Object unused) {
    return true;
  }

  /**
   * Un campo con parametro "NODUP" non può avere lo stesso valore in due righe
   */
  public boolean checkCampiNonDuplicabili() {
    for (ContentValues field : fields) {
      if (!SynconeJSONUtils.optTruthy(SynconeJSONUtils.parseJSONObject(field.getAsString("param")), "NODUP")) continue;
      Set<String> valori = new HashSet<>();
      for (Map<String, SynconeCampo> row : rows) {
        SynconeCampo campo = row.get(field.getAsString("fieldname"));
        // Values are compared as strings, and empty ones are ignored. If two rows both hold "A",
        // the add for the second returns false and that field is reported.
        if (campo != null && !campo.isEmpty() && !valori.add(campo.getObj().toString())) {
          showError(activity, campo);
          return false;
        }
      }
    }
    return true;
  }

  public boolean checkContatori() {
    return true;
  }

  /**
   * Numera i campi contatore delle righe nuove
   */
  public void incrementaContatoriCloud(ContatoriCloudCallback callback) {
    List<Map<String, SynconeCampo>> nuoveRighe = new ArrayList<>();
    for (Map<String, SynconeCampo> row : rows) {
      // Rows loaded from the database are left alone, so only rows added in this session are
      // numbered.
      if (row.get("gguid") != null && nuove.contains(String.valueOf(row.get("gguid").getObj()))) nuoveRighe.add(row);
    }
    numeraContatori(activity, syncone, fields, nuoveRighe, callback::done);
  }

  /**
   * Un campo con parametro "counter" (nome del contatore in so_counters) ancora vuoto prende il
   * prossimo numero: dal contatore locale, o dal server per un database in cloud. done arriva
   * comunque, anche senza rete o dopo un errore (i campi restano vuoti).
   */
  public static void numeraContatori(FragmentActivity activity, Syncone syncone, List<ContentValues> fields, List<Map<String, SynconeCampo>> records, Runnable done) {
    Map<String, Long> incrementi = new HashMap<>();
    List<SynconeCampo> campi = new ArrayList<>();
    for (Map<String, SynconeCampo> record : records) {
      for (ContentValues field : fields) {
        String contatore = SynconeJSONUtils.parseJSONObject(field.getAsString("param")).optString("counter");
        SynconeCampo campo = record.get(field.getAsString("fieldname"));
        if (StringUtils.isBlank(contatore) || campo == null || !campo.isEmpty()) continue;
        // The counter name rides in the field's user info until numbering ends, so every branch
        // below removes it again.
        campo.getUserInfo().put("counter", contatore);
        campi.add(campo);
        // Counts the numbers each counter needs: two new rows with an empty field on counter "X"
        // give X=2.
        incrementi.put(contatore, (incrementi.containsKey(contatore) ? incrementi.get(contatore) : 0L) + 1);
      }
    }
    if (campi.isEmpty()) {
      done.run();
    } else if (syncone.getDatabase().local) {
      // The database is closed at the end only if this call opened it.
      boolean opened = syncone.openDatabase();
      for (SynconeCampo campo : campi) {
        SynconeContatore c = SynconeContatore.load(syncone, campo.getUserInfoValueAsString("counter"));
        campo.getUserInfo().remove("counter");
        // A counter that can't be loaded leaves the field empty. Each other field increments and
        // saves its counter on its own, so the numbers follow field order.
        if (c == null) continue;
        c.incrementaValore();
        c.save(syncone);
        campo.setObj(c.format());
      }
      if (opened) syncone.closeDatabase();
      done.run();
    } else {
      // Asks the server for all the increments at once and fills the fields in the callback.
      ContatoriUtils.incrementContatoriFromCloud(activity, syncone.getDatabase(), incrementi, new ContatoriUtils.CloudIncrementCallback() {
        @Override
        public void OnContatoriCloudIncremented(Map<String, Long[]> incrementati, Map<String, String> formatoriprecedenti, long timestamp) {
          // I numeri assegnati a ogni contatore vanno ai campi nell'ordine
          Map<String, Integer> usati = new HashMap<>();
          for (SynconeCampo campo : campi) {
            String nome = campo.getUserInfoValueAsString("counter");
            campo.getUserInfo().remove("counter");
            Long[] numeri = incrementati.get(nome);
            // Fields of the same counter take the numbers returned for it in turn. With
            // incrementati X=[41,42], the first X field gets 41 and the second 42. A field beyond
            // the array, or with no entry, stays empty.
            int i = usati.containsKey(nome) ? usati.get(nome) : 0;
            usati.put(nome, i + 1);
            if (numeri != null && i < numeri.length) campo.setObj(SynconeContatore.format(formatoriprecedenti.get(nome), numeri[i]));
          }
          // Counters are reloaded after the increment, and done runs whether the reload works or
          // not.
          ContatoriUtils.loadContatoriFromCloud(activity, syncone.getDatabase(), new ContatoriUtils.CloudLoadCallback() {
            @Override
            public void OnContatoriCloudLoaded() {
              done.run();
            }

            @Override
            public void OnContatoriCloudError(String errId, String msg) {
              done.run();
            }
          });
        }

        @Override
        public void OnContatoriCloudNoNetwork() {
          // Having no network is handled exactly like a server error.
          OnContatoriCloudError(null, null);
        }

        @Override
        public void OnContatoriCloudError(String errId, String msg) {
          for (SynconeCampo campo : campi) campo.getUserInfo().remove("counter");
          done.run();
        }
      });
    }
  }

  private static void showError(Context context, SynconeCampo campo) {
    new AlertDialog.Builder(context)
        .setTitle(R.string.INVALID_DATA)
        .setMessage(StringUtils.defaultIfBlank(SynconeTranslations.get().map(context, campo.getEtichetta()), campo.getNomeCampo()))
        .setPositiveButton(R.string.OK, null)
        .show();
  }


  //
  // Salvataggio
  //

  public boolean hasChanges() {
    return changes;
  }

  public boolean saveChanges() {
    // The database is closed at the end only if this call opened it.
    boolean opened = syncone.openDatabase();
    List<ContentValues> records = new ArrayList<>();
    for (Map<String, SynconeCampo> row : rows) {
      records.add(SynconeUtils.recordToContentValues(row.values()));
    }
    List<ContentValues> eliminati = new ArrayList<>();
    for (String gguid : removed) {
      ContentValues cv = new ContentValues();
      cv.put("gguid", gguid);
      eliminati.add(cv);
    }
    // Empty lists count as success. Because of the short circuit, deletions are not tried when the
    // update fails.
    boolean done = (records.isEmpty() || syncone.updateRecords(tableName, records))
        && (eliminati.isEmpty() || syncone.killRecords(tableName, eliminati));
    // Pending removals and new rows are kept after a failure, so a later save retries them.
    if (done) {
      syncone.flagAutoSync();
      removed.clear();
      nuove.clear();
      changes = false;
    }
    if (opened) syncone.closeDatabase();
    return done;
  }


  //
  // Stato
  //

  public Bundle saveInstanceState() {
    // Rows are stored as ContentValues so they can be rebuilt from the same field list on restore.
    Bundle b = new Bundle();
    ArrayList<ContentValues> records = new ArrayList<>();
    for (Map<String, SynconeCampo> row : rows) {
      records.add(SynconeUtils.recordToContentValues(row.values()));
    }
    b.putParcelableArrayList("rows", records);
    b.putStringArrayList("removed", removed);
    b.putBoolean("changes", changes);
    return b;
  }

  public void restoreInstanceState(Bundle b) {
    rows.clear();
    removed.clear();
    ArrayList<ContentValues> records = b.getParcelableArrayList("rows");
    if (records != null) {
      for (ContentValues record : records) {
        rows.add(SynconeUtils.buildRecord(record.getAsString("gguid"), fields, record, this));
      }
    }
    ArrayList<String> r = b.getStringArrayList("removed");
    if (r != null) removed.addAll(r);
    // The flag is restored last, so it overrides any change marked while the rows were rebuilt.
    changes = b.getBoolean("changes");
  }

}
