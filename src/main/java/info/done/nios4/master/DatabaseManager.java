/*
 * Stores the cloud and local database lists as JSON arrays in the DATABASE_MANAGER preferences,
 * under "cloud" and "local". The current database's name is kept under "current", and the names
 * flagged as removed under "removed". Every read parses the stored JSON again, so the Database
 * objects it returns are new objects, and edits to them last only if saved. Lookups merge the
 * filtered cloud map and the local map by name, and changes to the lists or to the current
 * database are posted on the EventBus.
 */
package info.done.nios4.master;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import info.done.syncone.Syncone;
import info.done.syncone.SynconeFileManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Elenco dei database (cloud, dall'ultimo login, e locali, creati sul dispositivo) e database
 * corrente, salvati nelle preferenze "DATABASE_MANAGER". I database cloud cancellati sul server
 * sono segnati come rimossi (FlagAsRemoved) e nascosti dall'elenco filtrato.
 */
public final class DatabaseManager {
  private static SharedPreferences getSharedPreferences(Context context) {
    return context.getSharedPreferences("DATABASE_MANAGER", Context.MODE_PRIVATE);
  }

  private static List<Database> load(Context context, String key) {
    // A missing key reads as "[]"; fromJson can still give null, for example for stored text
    // "null", and that becomes an empty list.
    List<Database> databases = new Gson().fromJson(getSharedPreferences(context).getString(key, "[]"), new TypeToken<ArrayList<Database>>() {}.getType());
    return databases != null ? databases : new ArrayList<>();
  }

  private static void save(Context context, String key, List<Database> databases) {
    // apply writes asynchronously, but a later read in this process already sees the new value.
    getSharedPreferences(context).edit().putString(key, new Gson().toJson(databases)).apply();
  }

  private static Set<String> getFlaggedAsRemoved(Context context) {
    // A copy, so callers can add to it without editing the set held by the preferences.
    return new HashSet<>(getSharedPreferences(context).getStringSet("removed", new HashSet<>()));
  }

  private static Map<String, Database> toMap(List<Database> databases) {
    // TreeMap keeps names sorted; with a duplicate name the later entry in the list wins.
    Map<String, Database> map = new TreeMap<>();
    for (Database database : databases) map.put(database.name, database);
    return map;
  }

  public static Map<String, Database> getDatabasesLocal(Context context) {
    return toMap(load(context, "local"));
  }

  // Database cloud non cancellati e non segnati come rimossi
  public static Map<String, Database> getDatabasesCloudWithFilter(Context context) {
    Set<String> removed = getFlaggedAsRemoved(context);
    List<Database> databases = new ArrayList<>();
    for (Database database : load(context, "cloud")) {
      if (!database.deleted && !removed.contains(database.name)) databases.add(database);
    }
    return toMap(databases);
  }

  // Database (cloud filtrati e locali) con lo stesso seed del database corrente (tutti se non c'è)
  public static Map<String, Database> getDatabasesWithSeedFilter(Context context) {
    Database current = getCurrentDatabase(context);
    String seed = current != null ? current.getSeed(context) : null;
    Map<String, Database> databases = getDatabases(context);
    // Removing from values() removes the entries from the map: with seed "A", databases whose seed
    // is "B" or null are dropped.
    if (seed != null) databases.values().removeIf(database -> !seed.equals(database.getSeed(context)));
    return databases;
  }

  private static Map<String, Database> getDatabases(Context context) {
    Map<String, Database> databases = getDatabasesCloudWithFilter(context);
    // Locals go in last, so a local database replaces a cloud one with the same name.
    databases.putAll(getDatabasesLocal(context));
    return databases;
  }

  public static Database getCurrentDatabase(Context context) {
    String name = getSharedPreferences(context).getString("current", null);
    // A stored name that is in neither map, such as a deleted local or a flagged cloud one, gives
    // null.
    return name == null ? null : getDatabases(context).get(name);
  }

  public static Database getCurrentDatabaseNN(Context context) {
    Database database = getCurrentDatabase(context);
    // The NN variants throw IllegalStateException instead of returning null.
    if (database == null) throw new IllegalStateException("No current database");
    return database;
  }

  public static Syncone getCurrentSyncone(Context context) {
    Database database = getCurrentDatabase(context);
    return database == null ? null : database.syncone(context);
  }

  public static Syncone getCurrentSynconeNN(Context context) {
    return getCurrentDatabaseNN(context).syncone(context);
  }

  public static SynconeFileManager getCurrentFileManager(Context context) {
    Database database = getCurrentDatabase(context);
    return database == null ? null : database.fileManager(context);
  }

  public static SynconeFileManager getCurrentFileManagerNN(Context context) {
    return getCurrentDatabaseNN(context).fileManager(context);
  }

  // Rende corrente il database (null: nessuno) e ne registra l'uso
  public static void setCurrentDatabase(Context context, String name) {
    // A null name, or a name not in either map, clears the current database.
    Database database = name == null ? null : getDatabases(context).get(name);
    if (database != null) {
      database.lastUsedTime = System.currentTimeMillis();
      String key = database.local ? "local" : "cloud";
      List<Database> databases = load(context, key);
      // The updated copy replaces the stored entry by name, which is how the new lastUsedTime is
      // saved.
      for (int i = 0; i < databases.size(); i++) {
        if (databases.get(i).name.equals(name)) databases.set(i, database);
      }
      save(context, key, databases);
    }
    // Putting a null value clears the key.
    getSharedPreferences(context).edit().putString("current", database == null ? null : name).apply();
    // Posted on every call, even when the same database is set again.
    EventBus.getDefault().post(new CurrentDatabaseChanged());
    // Un database in cloud ancora senza dati li riceve con una sincronizzazione
    if (database != null && !database.local && database.getLastSync(context) == null) database.syncone(context).sync();
  }

  // Imposta l'ultimo database usato o, se non disponibile, il primo
  public static void setCurrentDatabaseLastUsedOrAny(Context context) {
    Database selected = null;
    // I database in cloud, se ce ne sono, prima di quelli locali
    Map<String, Database> databases = getDatabasesCloudWithFilter(context);
    // Cloud databases take part only when there is at least one; locals are used only otherwise.
    // The strict > keeps the first of equal times in name order, so two databases at 0 pick the
    // alphabetically first. Both lists empty leaves selected null, which clears the current
    // database.
    for (Database database : (databases.isEmpty() ? getDatabasesLocal(context) : databases).values()) {
      if (selected == null || database.lastUsedTime > selected.lastUsedTime) selected = database;
    }
    setCurrentDatabase(context, selected == null ? null : selected.name);
  }

  public static void addDatabaseLocal(Context context, Database database) {
    // Forced local whatever the caller set, so it is saved under the local key and later treated
    // as local.
    database.local = true;
    List<Database> databases = load(context, "local");
    // Appended as is; if the name already exists, toMap keeps this later entry.
    databases.add(database);
    save(context, "local", databases);
  }

  // Toglie un database locale (già cancellato) dall'elenco; se era il corrente ne sceglie un altro
  public static void removeDatabaseLocal(Context context, String name) {
    List<Database> databases = load(context, "local");
    databases.removeIf(database -> database.name.equals(name));
    save(context, "local", databases);
    // Compared with the stored current name, since the entry is already gone from the list.
    if (name.equals(getSharedPreferences(context).getString("current", null))) setCurrentDatabaseLastUsedOrAny(context);
    EventBus.getDefault().post(new DatabasesUpdated(false));
  }

  public static void updateDatabases(Context context, List<Database> databases, boolean flagRemoved, boolean deselectMissing) {
    // Defaults: DatabasesUpdated is posted, and last-used time and encryption key are not carried
    // over.
    updateDatabases(context, databases, flagRemoved, deselectMissing, true, false);
  }

  /**
   * Sostituisce l'elenco dei database cloud.
   * flagRemoved: i database cancellati sul server sono segnati come rimossi e la loro copia locale eliminata;
   * deselectMissing: un database corrente non più nell'elenco smette di essere corrente;
   * notify: invia DatabasesUpdated;
   * keepDeviceData: mantiene ultimo uso e chiave di cifratura dei database già noti.
   */
  public static void updateDatabases(Context context, List<Database> databases, boolean flagRemoved, boolean deselectMissing, boolean notify, boolean keepDeviceData) {
    Map<String, Database> old = toMap(load(context, "cloud"));
    Set<String> removed = getFlaggedAsRemoved(context);
    for (Database database : databases) {
      database.local = false;
      Database known = old.get(database.name);
      if (keepDeviceData && known != null) {
        database.lastUsedTime = known.lastUsedTime;
        database.setEncryptionKey(known.getEncryptionKey());
      }
      // Set.add is true only for a name not yet flagged, so each removed database is deleted from
      // the device once. A failed delete is logged and the name stays flagged.
      if (flagRemoved && database.deleted && removed.add(database.name)) {
        try {
          database.delete(context);
        } catch (IOException e) {
          Log.w("DatabaseManager", "delete " + database.name, e);
        }
      }
    }
    // The given list replaces the stored one completely, so cloud databases missing from it are
    // forgotten.
    save(context, "cloud", new ArrayList<>(databases));
    getSharedPreferences(context).edit().putStringSet("removed", removed).apply();

    String current = getSharedPreferences(context).getString("current", null);
    // Checked against the merged map, so a current name that is still a local database stays
    // current.
    if (deselectMissing && current != null && !getDatabases(context).containsKey(current)) {
      // The key is removed directly rather than through setCurrentDatabase, so no last-used update
      // and no sync take place.
      getSharedPreferences(context).edit().remove("current").apply();
      EventBus.getDefault().post(new CurrentDatabaseChanged());
    }
    if (notify) {
      EventBus.getDefault().post(new DatabasesUpdated(false));
    }
  }

  // azzera il FlagAsRemoved dai database
  public static void clearFlaggedAsRemovedDatabases(Context context) {
    // With the flags cleared, cloud databases that are in the stored list and not deleted show up
    // again in the filtered list.
    getSharedPreferences(context).edit().remove("removed").apply();
  }

  public static class DatabasesUpdated {
    /**
     * Every post from this class passes false.
     */
    public final boolean onLoggedIn;

    public DatabasesUpdated(boolean onLoggedIn) {
      this.onLoggedIn = onLoggedIn;
    }
  }

  public static class CurrentDatabaseChanged {
  }
}
