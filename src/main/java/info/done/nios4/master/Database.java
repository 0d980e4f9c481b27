/*
 * Describes one database the user can open, either local or cloud, with annotated fields that map
 * JSON names such as seed and scadenza_tid. Helpers build a new Syncone or SynconeFileManager on
 * each call and read the database's seed, last sync, expiry, pricing and remaining users. For a
 * local database, each cloud-specific answer falls back to a local default. delete either removes
 * the SQLite file and the files folder or, when files are kept, empties the schema and prunes
 * files not queued for upload. Instances sort by name.
 */
package info.done.nios4.master;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import info.done.nios4.R;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeFileManager;
import info.done.syncone.SynconeUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class Database implements Serializable, Comparable<Database> {
  public String name;
  public String label;
  @SerializedName("owner")
  public Owner owner;
  @SerializedName("seed")
  public String cloudSeed;
  public boolean admin = false;
  @SerializedName("scadenza_tid")
  public long cloudScadenzaTID;
  @SerializedName("subscription")
  public boolean cloudSubscription;
  @SerializedName("price_per_user")
  public boolean pricePerUser;
  @SerializedName("quota_mbytes")
  public int cloudQuotaMbytes;
  @SerializedName("quota_users")
  public int cloudQuotaUsers;
  @SerializedName("quota_users_demo")
  public int cloudQuotaUsersDemo;
  @SerializedName("quota_tables")
  public ArrayList<QuotaTables> cloudQuotaTables = new ArrayList<QuotaTables>();

  @SerializedName("size")
  public String cloudSize;

  @SerializedName("deleted")
  public boolean deleted;

  @SerializedName("size_custom")
  public boolean cloudSizeCustom;

  /**
   * When true, the cloud getters ignore the cloud fields: no subscription, no expiry date, always
   * free, and no users-left figure.
   */
  public boolean local = false;

  /**
   * A blank or whitespace-only value counts as no key in hasEncryptionKey.
   */
  protected String encryptionKey = null;

  public long lastUsedTime = 0;

  /**
   * Each call constructs a new Syncone; getSeed(Syncone) lets callers reuse one instance for
   * several reads.
   */
  public Syncone syncone(Context context) {
    return new Syncone(context, this);
  }

  public SynconeFileManager fileManager(Context context) {
    return new SynconeFileManager(context, this);
  }

  public String getSeed(Context context) {
    return getSeed(syncone(context));
  }

  /**
   * A cloud database uses the seed from its own data. A local one, or a cloud one with a blank
   * seed, falls back to the SEED entry of the Syncone settings, and to an empty string when that
   * entry is absent.
   */
  public String getSeed(Syncone syncone) {
    String seed = "";

    if (local || StringUtils.isBlank(cloudSeed)) {
      seed = syncone.getSynconeSettings().optString("SEED", "");
    } else {
      seed = cloudSeed;
    }

    return seed;
  }

  public Date getLastSync(Context context) {
    Syncone syncone = syncone(context);
    Date lastSyncDate = syncone.getStatusDateInternal();

    return lastSyncDate;
  }

  public String getLastSyncText(Context context, int style) {
    String lastSyncText;
    Date lastSyncDate = getLastSync(context);

    if (lastSyncDate == null) {
      lastSyncText = context.getString(R.string.NEVER_SYNC);
    } else {
      // The date is formatted in the requested DateFormat style and the time always in 24-hour
      // form. Both are joined as "date, 14:05" and inserted into LAST_UPDATE_s; a null date gives
      // NEVER_SYNC instead.
      String datePart = DateFormat.getDateInstance(style).format(lastSyncDate);
      String timePart = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(lastSyncDate);

      lastSyncText = String.format(context.getString(R.string.LAST_UPDATE_s), datePart + ", " + timePart);
    }

    return lastSyncText;
  }

  public boolean hasEncryptionKey() {
    return StringUtils.isNotBlank(encryptionKey);
  }

  public String getEncryptionKey() {
    return encryptionKey;
  }

  public void setEncryptionKey(String encryptionKey) {
    this.encryptionKey = encryptionKey;
  }

  public boolean hasCloudSubscription() {
    if (local) {
      return false;
    } else {
      return cloudSubscription;
    }
  }

  /**
   * True only when an expiry date exists and lies strictly before now, so local databases and a
   * zero TID never count as expired.
   */
  public boolean isCloudScaduto() {
    boolean result = false;
    Date today = new Date();
    Date scadenza = getCloudScadenza();

    if (scadenza != null) {
      result = scadenza.before(today);
    }

    return result;
  }

  public Date getCloudScadenza() {
    Date result = null;

    // A TID of zero means no expiry was given and yields null rather than a converted date.
    if (!local && cloudScadenzaTID != 0) {
      result = SynconeUtils.getDateFromTid(cloudScadenzaTID);
    }

    return result;
  }

  public String getCloudScadenzaText(Context context, int style) {
    Date scadenza = getCloudScadenza();

    if (scadenza == null) {
      return context.getString(R.string.DB_SCADENZA, "N/A");
    } else {
      return context.getString(R.string.DB_SCADENZA, DateFormat.getDateInstance(style).format(scadenza));
    }
  }

  public boolean isGratis() {
    boolean result = true;

    // A cloud database is free only when cloudSize is the string "0" and it has neither a custom
    // size nor per-user pricing; for example, size "0" with pricePerUser true is paid.
    if (!local && (!cloudSize.equals("0") || cloudSizeCustom || pricePerUser)) {
      result = false;
    }

    return result;
  }

  public Integer getUsersLeft(Context context) {
    Integer usersLeft = null;

    // Null means no per-user limit applies. Otherwise the result is quota minus current users:
    // quota 10 with 7 users gives 3, and quota 5 with 7 users gives -2.
    if (!local && pricePerUser) {
      Syncone syncone = syncone(context);
      int users = syncone.getUsersCount();
      usersLeft = cloudQuotaUsers - users;
    }

    return usersLeft;
  }

  public void delete(Context context) throws IOException {
    delete(context, false);
  }

  public void delete(Context context, boolean keepFiles) throws IOException {
    if (keepFiles) {
      // Tables with these names, compared case-insensitively, survive the wipe; every other table
      // in sqlite_master is dropped.
      String[] preserveTables = { "so_fm_queue", "android_metadata" };
      List<String> tables = new ArrayList<String>();

      // wipe all database tables
      Syncone syncone = syncone(context);
      syncone.openDatabase();
      SQLiteDatabase db = syncone.getSQLiteDatabase();
      String sql = "SELECT name FROM sqlite_master WHERE type='table'";
      Cursor cursor = db.rawQuery(sql, null);

      // All table names are collected and the cursor is closed before any DROP, so the schema does
      // not change while sqlite_master is being read.
      while (cursor.moveToNext()) {
        String tableName = cursor.getString(0);

        if (!StringUtils.equalsAnyIgnoreCase(tableName, preserveTables)) {
          tables.add(tableName);
        }
      }
      cursor.close();

      for (String tableName : tables) {
        db.execSQL("DROP TABLE IF EXISTS `" + tableName + "`");
      }

      syncone.createDatabase();

      // cleanup files folder (keeping the files in transfer)
      Set<String> previsualizzazioniDaTenere = new HashSet<String>();
      List<ContentValues> uploadQueue = SynconeFileManager.getUploadQueue(syncone);

      for (ContentValues cv : uploadQueue) {
        // Both queued ids and file names are lowercased, so a queued gguidfile matches its file
        // regardless of case.
        previsualizzazioniDaTenere.add(cv.getAsString("gguidfile").toLowerCase());
      }

      SynconeFileManager fileManager = fileManager(context);
      File filesFolder = fileManager.getDatabaseFolder();
      File[] files = filesFolder.listFiles();

      // listFiles returns null when the folder is absent or unreadable; in that case no file is
      // deleted.
      if (files != null) {
        for (File file : files) {
          if (!previsualizzazioniDaTenere.contains(file.getName().toLowerCase())) {
            FileUtils.deleteQuietly(file);
          }
        }
      }

      syncone.closeDatabase();
    } else {
      // delete database
      context.deleteDatabase(name + ".sqlite");
      // Removes the whole files folder, including files still waiting for upload; deleteQuietly
      // swallows any failure.
      FileUtils.deleteQuietly(fileManager(context).getDatabaseFolder());
    }
  }

  @Override
  public int compareTo(Database other) {
    // Uses case-sensitive String order, so "Zeta" sorts before "alpha".
    return name.compareTo(other.name);
  }

  public static class Owner {
    public int id;
    public String email;
  }

  public static class QuotaTables {
    public String lgroup;
    public int usage = 0;
    public int limit = 0;
  }
}
