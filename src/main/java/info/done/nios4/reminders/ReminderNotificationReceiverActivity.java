/*
 * Checks for a due reminder about once a minute while the activity is in front, and shows it in a
 * dialog that cannot be cancelled. A Runnable on the main looper posts itself again each time.
 * onResume starts this chain and onPause removes it, so a screen in the background never checks.
 * Both buttons write read = 1 to so_notifications and flag an auto sync. The go button then gives
 * a Callback to the subclass through notificationGoRequest, and the subclass picks the moment and
 * the activity from which openTarget starts either the record editor or the home screen.
 */
package info.done.nios4.reminders;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.master.DatabaseManager;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * Base of the screens that a reminder falling due may leave. While the screen is in front, the
 * current user's reminders whose time (dateb) has come and that are not read yet show in the app,
 * one at a time. "Go" asks the screen to close (saving or discarding first,
 * notificationGoRequest), and the callback then opens the reminder's target from it: its record
 * for the "open the record" action, else the home with the reminders list. Either answer marks the
 * reminder as read.
 */
public abstract class ReminderNotificationReceiverActivity extends AppCompatActivity {

  /**
   * One minute in milliseconds, the delay between two checks.
   */
  private static final long CHECK_INTERVAL = 60 * 1000;

  public interface Callback {
    void go(Activity from);
  }

  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * The reminder dialog that was shown last, kept so that a check does not stack a second dialog
   * over one still showing.
   */
  private AlertDialog notice;

  private final Runnable check = new Runnable() {
    @Override
    public void run() {
      showDueReminder();
      // The Runnable posts itself again, so the chain ends only when onPause removes the pending
      // post.
      handler.postDelayed(this, CHECK_INTERVAL);
    }
  };

  protected abstract void notificationGoRequest(Callback callback);

  @Override
  protected void onResume() {
    super.onResume();
    // post, not a direct call, so the first check runs after onResume returns and not inside it.
    handler.post(check);
  }

  @Override
  protected void onPause() {
    // Removed before super.onPause, so no check can fire while the screen is leaving.
    handler.removeCallbacks(check);
    super.onPause();
  }

  private void showDueReminder() {
    final Syncone syncone = DatabaseManager.getCurrentSyncone(this);
    // Skips this tick when there is no current database, the activity is closing, or a reminder
    // dialog is still open; the next tick tries again.
    if (syncone == null || isFinishing() || (notice != null && notice.isShowing())) {
      return;
    }
    // The database is closed afterwards only if this call returned true.
    final boolean opened = syncone.openDatabase();
    final List<ContentValues> due;
    try {
      // Pipes around uta make the LIKE match whole ids: for user 7, '|3|7|' matches %|7|% and
      // '|17|' does not. Only unread rows with a dateb from 1 up to now are due.
      due = syncone.modelForTable("so_notifications", null, "dateb", true,
          "arc < 9000 AND read = 0 AND dateb > 0 AND dateb <= ? AND ('|' || uta || '|') LIKE ?",
          new String[] { String.valueOf(SynconeUtils.getTidNow()), "%|" + syncone.getUserInfo().getAsInteger("id") + "|%" });
    } finally {
      if (opened) {
        syncone.closeDatabase();
      }
    }
    if (due.isEmpty()) {
      return;
    }
    // Only the first row of the dateb ordering is shown; the other rows come up on later ticks,
    // after this one is marked read.
    final ContentValues reminder = due.get(0);
    notice = new AlertDialog.Builder(this)
        .setTitle(reminder.getAsString("notificationtitle"))
        .setMessage(reminder.getAsString("notificationdescription"))
        .setCancelable(false)
        .setPositiveButton(R.string.REMINDER_GO, (dialog, which) -> {
          // The reminder is marked read before navigating, so it is not shown again even if the
          // subclass never calls the callback.
          markRead(syncone, reminder);
          // The subclass calls this when it is ready to leave, and passes the activity from which
          // to start the target.
          notificationGoRequest(from -> openTarget(from, reminder));
        })
        .setNegativeButton(R.string.CLOSE, (dialog, which) -> markRead(syncone, reminder))
        .show();
  }

  private static void markRead(Syncone syncone, ContentValues reminder) {
    // This also changes the caller's ContentValues, and then the whole row is written back.
    reminder.put("read", 1);
    final boolean opened = syncone.openDatabase();
    try {
      if (syncone.updateRecords("so_notifications", Collections.singletonList(reminder))) {
        // Auto sync is flagged only when the update reports success.
        syncone.flagAutoSync();
      }
    } finally {
      if (opened) {
        syncone.closeDatabase();
      }
    }
  }

  private static void openTarget(Activity from, ContentValues reminder) {
    JSONObject param = SynconeJSONUtils.parseJSONObject(reminder.getAsString("param"));
    final Integer type = reminder.getAsInteger("notificationtype");
    // Type 3 is the "open the record" action. It needs TAP and GGUIDP both non-blank; otherwise
    // the home screen opens instead.
    if (type != null && type == 3 && StringUtils.isNoneBlank(param.optString("TAP"), param.optString("GGUIDP"))) {
      DettaglioActivity.startActivityForEditing(from, param.optString("TAP"), param.optString("GGUIDP"));
    } else {
      // CLEAR_TOP together with SINGLE_TOP brings back an existing home instance and drops the
      // screens above it, instead of stacking a new one.
      from.startActivity(new Intent(from, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }
  }
}
