/*
 * Keeps the signed-in user as JSON in private shared preferences and coordinates what follows a
 * login or logout. The database list is refreshed through DatabaseManager, auto-sync state is
 * reset, Crashlytics keys are set, and EventBus events notify the rest of the app. update stores
 * the new user and, when the email changes, first logs the old user out and later reselects the
 * database that was current. logout clears the stored user and the database list, then announces
 * the change.
 */
package info.done.nios4.master;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import info.done.nios4.R;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeAutoSync;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public final class UserLoginManager {
  private static SharedPreferences getSharedPreferences(Context context) {
    return context.getSharedPreferences("USER_LOGIN_MANAGER", Context.MODE_PRIVATE);
  }

  public static boolean isLogged(Context context) {
    User user = getUser(context);

    return user != null;
  }

  public static boolean isAnonymous(Context context) {
    User user = getUser(context);
    String anonymousToken = context.getString(R.string.config_anonymous_token);
    boolean isAnonymous = false;

    // The anonymous login is recognised only when a non-blank anonymous token is configured and
    // equals the stored user's token.
    if (StringUtils.isNotBlank(anonymousToken) && user != null && user.token.equals(anonymousToken)) {
      isAnonymous = true;
    }

    return isAnonymous;
  }

  public static User getUser(Context context) {
    SharedPreferences sharedPreferences = getSharedPreferences(context);
    String userJson = sharedPreferences.getString("user", null);
    User user;

    if (StringUtils.isBlank(userJson)) {
      user = null;
    } else {
      user = new Gson().fromJson(userJson, User.class);

      // A stored user without a token or email is treated as no user, so isLogged and isAnonymous
      // both report it as logged out.
      if (user == null || StringUtils.isBlank(user.token) || StringUtils.isBlank(user.email)) {
        user = null;
      }
    }

    return user;
  }

  public static void update(Context context, LoginResponse loginResponse) {
    update(context, loginResponse, false);
  }

  public static void update(Context context, LoginResponse loginResponse, boolean onLoggedIn) {
    // controlla l'esistenza di un utente "vecchio" e il cambio email
    User oldUser = getUser(context);
    // A stored user with a different email forces a logout first, and the current database is
    // remembered so it can be selected again below. loginResponse.user must be non-null here
    // whenever a user is already stored.
    boolean mustReSelectDatabase = oldUser != null && !loginResponse.user.email.equals(oldUser.email);
    Database currentDatabase = null;

    if (mustReSelectDatabase) {
      currentDatabase = DatabaseManager.getCurrentDatabase(context);

      UserLoginManager.logout(context);
    }

    getSharedPreferences(context)
        .edit()
        .putString("user", new Gson().toJson(loginResponse.user))
        .apply();

    DatabaseManager.updateDatabases(context, loginResponse.db, true, true, false, true);

    // comuniciamo il cambio login SOLO se c'era un cambiamento utente o se si esegue un login iniziale (quindi l'utente ora non esiste)
    if (oldUser == null || !oldUser.equals(loginResponse.user)) {
      // The auto-sync reset and UserLoginChanged fire only on a first login or when the stored
      // user differs; DatabasesUpdated below is posted in every case.
      SynconeAutoSync.reset();
      EventBus.getDefault().post(new UserLoginChanged()); // ON USER LOGIN CHANGED
    }

    updateCrashlyticsCustomKeys(loginResponse.user);

    // effettuiamo comunque l'aggiornamento del database
    EventBus.getDefault().post(new DatabaseManager.DatabasesUpdated(onLoggedIn)); // ON DATABASES UPDATED

    // dopo il logout, vogliamo selezionare un db, se c'era stato uno di default
    if (mustReSelectDatabase && currentDatabase != null) {
      // The database is reselected by name only after the new database list has been stored, then
      // synced if a Syncone exists for it.
      DatabaseManager.setCurrentDatabase(context, currentDatabase.name);
      Syncone syncone = DatabaseManager.getCurrentSyncone(context);

      if (syncone != null) {
        syncone.sync();
      }
    }
  }

  public static void logout(Context context) {
    // clear the stored user
    getSharedPreferences(context).edit().clear().apply();
    // crashlytics
    updateCrashlyticsCustomKeys(null);
    // reset cached databases
    SynconeAutoSync.reset();
    // The empty list drops every cached database. The preferences were cleared earlier, so
    // listeners of the event posted last already see no user.
    DatabaseManager.updateDatabases(context, new ArrayList<>(), false, true); // ON LOGOUT
    // azzera il FlagAsRemoved dai database utilizzati
    DatabaseManager.clearFlaggedAsRemovedDatabases(context);

    EventBus.getDefault().post(new UserLoginChanged()); // ON USER LOGOUT
  }

  private static void updateCrashlyticsCustomKeys(User user) {
    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    // A null user sets both the user id and the "user" key to empty strings.
    crashlytics.setUserId(user == null ? "" : user.email);
    crashlytics.setCustomKey("user", user == null ? "" : user.email);
  }

  public static class LoginResponse implements Serializable {
    /**
     * These fields are read directly by update, not only through the getters.
     */
    protected User user;
    protected ArrayList<Database> db;

    public User getUser() {
      return user;
    }

    public ArrayList<Database> getDBs() {
      return db;
    }
  }

  /**
   * Carries no data; subscribers read the new state back through getUser.
   */
  public static class UserLoginChanged {

  }
}
