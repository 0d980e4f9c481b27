package info.done.nios4.script;
import android.content.ContentValues;

import info.done.nios4.R;
import info.done.nios4.reminders.ReminderUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeUtils;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;
import org.luaj.vm2.lib.jse.CoerceLuaToJava;

/**
 * Script library. The nested Notification table lets scripts create and edit
 * reminder notifications, with its properties, actions, user handling and
 * save/delete functions.
 */
public final class ScriptLibrary {

  public static class Notification extends LuaTable {

    private boolean isNew = true;
    private ContentValues values;
    private Map<Integer, String> USERNAMES_BY_ID_CACHE = null;

    /**
     * Blank tap or gguidp is stored as "". All three dates start at the current time.
     */
    public Notification(final Syncone syncone, String tap, String gguidp, final Script script) {

      values = new ContentValues();
      values.put("gguid", SynconeUtils.randomGguid());
      values.put("arc", 0);
      // uta is a '|'-separated list of user ids, starting with the current user, for example "3".
      // Adding id 7 gives "3|7".
      values.put("uta", String.valueOf(syncone.getUserInfo().getAsInteger("id")));
      values.put("tap", StringUtils.defaultIfBlank(tap, ""));
      values.put("gguidp", StringUtils.defaultIfBlank(gguidp, ""));
      values.put("notificationtitle", "New notification");
      values.put("notificationdescription", "Description");
      values.put("notificationtype", 1);
      values.put("date", SynconeUtils.getTidFromDate(new Date()));
      values.put("noticedate", SynconeUtils.getTidFromDate(new Date()));
      values.put("remindertype", 0);
      values.put("dateb", SynconeUtils.getTidFromDate(new Date()));
      values.put("repeat", 0);
      values.put("datestop", 0L);
      values.put("read", 0);
      values.put("param", "{}");

      // init metatable
      setmetatable(new ScriptLibraryUtils.PropertiesMetatable() {{
        set("gguid", () -> LuaValue.valueOf(values.getAsString("gguid")));
        set("title", new Property() {
          LuaValue get() {
            return LuaValue.valueOf(values.getAsString("notificationtitle"));
          }
          void set(LuaValue value) {
            values.put("notificationtitle", value.tojstring());
          }
        });
        set("description", new Property() {
          LuaValue get() {
            return LuaValue.valueOf(values.getAsString("notificationdescription"));
          }
          void set(LuaValue value) {
            values.put("notificationdescription", value.tojstring());
          }
        });
        set("datecreation", new Property() {
          LuaValue get() {
            return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(SynconeUtils.getDateFromTid(values.getAsLong("date"))));
          }
          void set(LuaValue value) {
            // The setter accepts either a timestamp or a TID. The getter always returns a
            // timestamp.
            values.put("date", SynconeUtils.getTidFromDate(ScriptLibraryUtils.getDateFromTimestampOrTID(value.tolong())));
          }
        });
        set("datenotification", new Property() {
          LuaValue get() {
            return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(SynconeUtils.getDateFromTid(values.getAsLong("noticedate"))));
          }
          void set(LuaValue value) {
            values.put("noticedate", SynconeUtils.getTidFromDate(ScriptLibraryUtils.getDateFromTimestampOrTID(value.tolong())));
          }
        });
        set("typebefore", new Property() {
          LuaValue get() {
            return LuaValue.valueOf(values.getAsInteger("remindertype"));
          }
          void set(LuaValue value) {
            values.put("remindertype", value.toint());
            // Only this setter recomputes dateb, from the current noticedate and the new type.
            // Setting datenotification does not touch dateb, so a script must set datenotification
            // before typebefore, or set datereminder itself afterwards.
            values.put("dateb", ReminderUtils.tidAnticipate(values.getAsLong("noticedate"), values.getAsInteger("remindertype")));
          }
        });
        set("datereminder", new Property() {
          LuaValue get() {
            return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(SynconeUtils.getDateFromTid(values.getAsLong("dateb"))));
          }
          void set(LuaValue value) {
            values.put("dateb", SynconeUtils.getTidFromDate(ScriptLibraryUtils.getDateFromTimestampOrTID(value.tolong())));
          }
        });
        set("repetition", new Property() {
          LuaValue get() {
            return LuaValue.valueOf(values.getAsInteger("repeat"));
          }
          void set(LuaValue value) {
            values.put("repeat", value.toint());
          }
        });
        set("dateuntil", new Property() {
          LuaValue get() {
            return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(SynconeUtils.getDateFromTid(values.getAsLong("datestop"))));
          }
          void set(LuaValue value) {
            values.put("datestop", SynconeUtils.getTidFromDate(ScriptLibraryUtils.getDateFromTimestampOrTID(value.tolong())));
          }
        });
        set("read", new Property() {
          LuaValue get() {
            // Any positive value counts as read. The setter writes only 0 or 1.
            return LuaValue.valueOf(values.getAsInteger("read") > 0);
          }
          void set(LuaValue value) {
            values.put("read", ScriptLibraryUtils.isTruthy(value) ? 1 : 0);
          }
        });
        set("hide", new Property() {
          LuaValue get() {
            // Any arc of 9000 or more counts as hidden. Setting hide to false resets arc to 0
            // rather than restoring an earlier value.
            return LuaValue.valueOf(values.getAsInteger("arc") >= 9000);
          }
          void set(LuaValue value) {
            values.put("arc", ScriptLibraryUtils.isTruthy(value) ? 9000 : 0);
          }
        });
      }});

      // init methods

      set("actionallert", new ZeroArgFunction() {
        @Override
        public LuaValue call() {
          // notificationtype values set here are 1 for alert, 2 for email and 3 for open data
          // view. The last action called wins.
          values.put("notificationtype", 1);
          return LuaValue.NIL;
        }
      });

      set("actionopendataview", new TwoArgFunction() {
        @Override
        public LuaValue call(LuaValue tap, LuaValue gguidp) {
          values.put("notificationtype", 3);
          // The target is stored in param as TAP and GGUIDP, not in the record's own tap and
          // gguidp columns.
          setParamValue("TAP", StringUtils.defaultIfBlank(tap.tojstring(), ""));
          setParamValue("GGUIDP", StringUtils.defaultIfBlank(gguidp.tojstring(), ""));
          return LuaValue.NIL;
        }
      });

      set("actionemail", new OneArgFunction() {
        @Override
        public LuaValue call(LuaValue mail) {
          values.put("notificationtype", 2);
          setParamValue("MAIL", StringUtils.defaultIfBlank(mail.tojstring(), ""));
          return LuaValue.NIL;
        }
      });

      set("idtemplatemail", new OneArgFunction() {
        @Override
        public LuaValue call(LuaValue idTemplate) {
          setParamValue("IDTEMP", idTemplate.toint());
          return LuaValue.NIL;
        }
      });

      set("addvaluetemplatemail", new TwoArgFunction() {
        @Override
        public LuaValue call(LuaValue key, LuaValue value) {
          try {
            // get existing value templates
            JSONObject valueTemplates = getParam().optJSONObject("VALTEMP");
            // If VALTEMP is missing or is not an object, start a fresh one instead of failing.
            if (valueTemplates == null) valueTemplates = new JSONObject();
            // add value template entry
            valueTemplates.put(key.tojstring(), CoerceLuaToJava.coerce(value, Object.class));
            setParamValue("VALTEMP", valueTemplates);
          } catch (JSONException e) {
            // value not stored
          }
          return LuaValue.NIL;
        }
      });

      set("clearvaluetemplatemail", new ZeroArgFunction() {
        @Override
        public LuaValue call() {
          setParamValue("VALTEMP", new JSONObject());
          return LuaValue.NIL;
        }
      });

      set("adduser", new OneArgFunction() {
        @Override
        public LuaValue call(LuaValue userName) {
          // get current users
          String[] users = StringUtils.split(values.getAsString("uta"), '|');
          // get list of users IDs
          Map<Integer, String> usernamesByID = getUsernamesByID(syncone);
          // The first case-insensitive match wins. If two usernames differ only in case, HashMap
          // iteration order decides which id is used.
          for (Integer id : usernamesByID.keySet()) {
            if (StringUtils.equalsIgnoreCase(usernamesByID.get(id), userName.tojstring())) {
              if (!ArrayUtils.contains(users, String.valueOf(id))) {
                // The id is appended only if it is missing, so uta holds no duplicates. A name
                // that is already listed still returns true.
                values.put("uta", StringUtils.join(ArrayUtils.add(users, String.valueOf(id)), '|'));
              }
              return LuaValue.valueOf(true);
            }
          }
          return LuaValue.valueOf(false);
        }
      });

      set("removeuser", new OneArgFunction() {
        @Override
        public LuaValue call(LuaValue userName) {
          // get current users
          String[] users = StringUtils.split(values.getAsString("uta"), '|');
          // get list of users IDs
          Map<Integer, String> usernamesByID = getUsernamesByID(syncone);
          for (Integer id : usernamesByID.keySet()) {
            if (StringUtils.equalsIgnoreCase(usernamesByID.get(id), userName.tojstring())) {
              // This returns true whenever the name is known, even if its id was not in uta.
              values.put("uta", StringUtils.join(ArrayUtils.removeAllOccurences(users, String.valueOf(id)), '|'));
              return LuaValue.valueOf(true);
            }
          }
          return LuaValue.valueOf(false);
        }
      });

      set("listusers", new ZeroArgFunction() {
        @Override
        public LuaValue call() {
          // get current users
          String[] users = StringUtils.split(values.getAsString("uta"), '|');
          // get list of users IDs
          Map<Integer, String> usernamesByID = getUsernamesByID(syncone);
          LuaTable usersTable = new LuaTable();
          int i = 1;
          // Names come back in HashMap key order, not in uta order. Ids in uta with no matching
          // username are left out.
          for (Integer id : usernamesByID.keySet()) {
            if (ArrayUtils.contains(users, String.valueOf(id))) {
              usersTable.set(i, LuaValue.valueOf(usernamesByID.get(id)));
              i++;
            }
          }
          return usersTable;
        }
      });

      set("save", new ZeroArgFunction() {
        @Override
        public LuaValue call() {
          // assign ID
          if (isNew) {
            // A new ind is taken only while isNew holds.
            values.put("ind", SynconeUtils.getNextInd(syncone,"so_notifications"));
          }
          // set system
          values.put("notificationsystem", syncone.getContext().getString(R.string.config_system));
          // save record
          boolean updated = syncone.updateRecords("so_notifications", Collections.singletonList(values));
          // Auto-sync is flagged only when the write succeeds.
          if (updated) {
            syncone.flagAutoSync();
          }
          return LuaValue.valueOf(updated);
        }
      });

      set("delete", new ZeroArgFunction() {
        @Override
        public LuaValue call() {
          boolean deleted;
          // While isNew holds, killRecords is never called and true is returned.
          if (isNew) {
            deleted = true;
          } else {
            deleted = syncone.killRecords("so_notifications", Collections.singletonList(values));
            if (deleted) {
              syncone.flagAutoSync();
            }
          }
          return LuaValue.valueOf(deleted);
        }
      });

    }

    private Map<Integer, String> getUsernamesByID(final Syncone syncone) {
      if (USERNAMES_BY_ID_CACHE == null) {
        USERNAMES_BY_ID_CACHE = new HashMap<>();
        try {
          // The lookup runs once per Notification. If it fails, the empty map stays cached, so
          // adduser and removeuser return false and listusers returns an empty table for the rest
          // of this object's life.
          for (ContentValues user : syncone.modelForTable(syncone.getDatabase().local ? "so_local_users" : "so_users", new String[]{"username", "id"}, "username", true, "eli = 0", null)) {
            USERNAMES_BY_ID_CACHE.put(user.getAsInteger("id"), user.getAsString("username"));
          }
        } catch (Exception e) {
          // users not available, cache stays empty
        }
      }
      return USERNAMES_BY_ID_CACHE;
    }

    private JSONObject getParam() {
      try {
        // A malformed param string is read as empty. The next setParamValue call then replaces it
        // with an object holding only the new key.
        return new JSONObject(values.getAsString("param"));
      } catch (JSONException e) {
        // no valid param string
      }
      return new JSONObject();
    }

    private void setParamValue(String key, Object value) {
      try {
        JSONObject param = getParam();
        values.put("param", param.put(key, value).toString());
      } catch (JSONException e) {
        // value not stored
      }
    }

  }

}
