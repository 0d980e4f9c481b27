/*
 * Works out when a reminder fires from its notice date and type, and decides from arc and uta who
 * may edit it.
 */
package info.done.nios4.reminders;

import android.content.ContentValues;

import info.done.syncone.Syncone;
import info.done.syncone.SynconeUtils;

import org.apache.commons.lang3.StringUtils;

import java.util.Calendar;

/**
 * Rules of the reminders stored in so_notifications.
 */
public final class ReminderUtils {

  /**
   * Minutes before the notice date at which the reminder fires, by "remindertype" (the index of
   * the REMINDER_TYPES array): at the time, 5 / 15 / 30 minutes, 1 / 2 hours, 1 / 2 days, 1 week.
   */
  static final int[] ANTICIPO_MINUTI = { 0, 5, 15, 30, 60, 120, 1440, 2880, 10080 };

  /**
   * The class has no instances and only static helpers.
   */
  private ReminderUtils() {
  }

  /**
   * The "dateb" (reminder) TID for a notice date and a reminder type. An unknown type gives the
   * notice date itself.
   */
  public static long tidAnticipate(long noticedateTid, int remindertype) {
    // Type 0 and any type outside the array both return the notice date unchanged.
    if (remindertype <= 0 || remindertype >= ANTICIPO_MINUTI.length) {
      return noticedateTid;
    }
    // The arithmetic runs on a Calendar in the default time zone. For example, type 4 takes away
    // 60 minutes, so a 10:00 notice fires at 09:00.
    final Calendar calendar = Calendar.getInstance();
    calendar.setTime(SynconeUtils.getDateFromTid(noticedateTid));
    calendar.add(Calendar.MINUTE, -ANTICIPO_MINUTI[remindertype]);
    return SynconeUtils.getTidFromDate(calendar.getTime());
  }

  /**
   * Only the user who created a reminder may edit it: its "uta" list ("3|7") starts with the
   * creator's id. Hidden reminders (arc >= 9000) are never editable.
   */
  public static boolean isEditable(Syncone syncone, ContentValues reminder) {
    final Integer arc = reminder.getAsInteger("arc");
    if (arc != null && arc >= 9000) {
      return false;
    }
    final Integer userId = syncone.getUserInfo().getAsInteger("id");
    // A null user id is never allowed to edit. Ids are compared as strings, so uta "7|3" with user
    // 7 gives true.
    return userId != null && creatorId(reminder).equals(String.valueOf(userId));
  }

  /** The first id in uta: the user who made the reminder. */
  public static String creatorId(ContentValues reminder) {
    // A null uta turns into an empty string, and a uta with no pipe gives back its whole trimmed
    // value.
    return StringUtils.substringBefore(StringUtils.defaultString(reminder.getAsString("uta")), "|").trim();
  }
}
