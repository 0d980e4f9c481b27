/*
 * onCreate loads the reminder by gguid, or builds a new one when there is none, and reads the
 * other users, all with the database opened once. From then on the record lives in memory as
 * reminder and param, and the date pickers write into it directly. refreshViews redraws the dates
 * and user names, and the visibility of the until date and mail field, after each change. save
 * copies the form into the record, recomputes dateb, writes the row with one updateRecords call
 * and closes the screen.
 */
package info.done.nios4.reminders;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import info.done.nios4.R;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.nios4.utils.ui.SpinnerUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates or edits a reminder of the current database (a so_notifications row): title,
 * description, notice date and how long before it to remind, repetition and its end, the users it
 * goes to besides its creator, and its action (an alert, an e-mail, or the record a script chose).
 */
public class ReminderEditorActivity extends AppCompatActivity {

  private static final String EXTRA_GGUID = "gguid";

  /**
   * Null when there is no current database. onCreate then finishes before any view is set.
   */
  private Syncone syncone;
  private ContentValues reminder;
  private JSONObject param;
  /**
   * True when no row matched the gguid or none was given. save then adds ind and
   * notificationsystem.
   */
  private boolean isNew;
  /** Other users of the database by id, and which of them the reminder goes to. */
  private final Map<Integer, String> users = new LinkedHashMap<>();
  /**
   * Holds only ids that are keys of users, so the creator and unknown ids never get in.
   */
  private final List<Integer> chosenUsers = new ArrayList<>();

  private EditText title;
  private EditText description;
  private Button noticeDate;
  private Spinner reminderType;
  private Spinner repeat;
  private Button dateStop;
  private Button usersButton;
  private Spinner action;
  private EditText mail;

  public static void startActivityForNew(Context context) {
    context.startActivity(new Intent(context, ReminderEditorActivity.class));
  }

  public static void startActivityForEdit(Context context, String gguid) {
    context.startActivity(new Intent(context, ReminderEditorActivity.class).putExtra(EXTRA_GGUID, gguid));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    syncone = DatabaseManager.getCurrentSyncone(this);
    if (syncone == null) {
      finish();
      return;
    }
    setContentView(R.layout.activity_reminder_editor);
    title = findViewById(R.id.title);
    description = findViewById(R.id.description);
    noticeDate = findViewById(R.id.notice_date);
    reminderType = findViewById(R.id.reminder_type);
    repeat = findViewById(R.id.repeat);
    dateStop = findViewById(R.id.date_stop);
    usersButton = findViewById(R.id.users);
    action = findViewById(R.id.action);
    mail = findViewById(R.id.mail);

    final String gguid = getIntent().getStringExtra(EXTRA_GGUID);
    // Only a database opened here is closed in the finally block, even when loading throws.
    final boolean opened = syncone.openDatabase();
    try {
      // An unknown gguid is treated as new, so the editor creates a fresh reminder instead of
      // failing.
      reminder = gguid != null ? syncone.modelForTable("so_notifications", gguid) : null;
      isNew = reminder == null;
      if (isNew) {
        reminder = newReminder(syncone);
      }
      final String creator = ReminderUtils.creatorId(reminder);
      // Local databases keep their users in so_local_users. Only non-deleted users are read,
      // ordered by username. The creator is left out because save always puts the creator first in
      // uta.
      for (ContentValues user : syncone.modelForTable(syncone.getDatabase().local ? "so_local_users" : "so_users", new String[]{"username", "id"}, "username", true, "eli = 0", null)) {
        // Ids are compared as strings because creatorId gives the text form taken from the record.
        if (!String.valueOf(user.getAsInteger("id")).equals(creator)) {
          users.put(user.getAsInteger("id"), user.getAsString("username"));
        }
      }
    } finally {
      if (opened) {
        syncone.closeDatabase();
      }
    }
    param = SynconeJSONUtils.parseJSONObject(reminder.getAsString("param"));
    // uta is a list of ids separated by '|'. Entries that are not keys of users are dropped,
    // including the creator and any non-number. For example, "5|12|x" with users {12} gives
    // chosenUsers [12].
    for (String id : StringUtils.split(StringUtils.defaultString(reminder.getAsString("uta")), '|')) {
      if (users.containsKey(NumberUtils.toInt(id.trim(), -1))) {
        chosenUsers.add(NumberUtils.toInt(id.trim(), -1));
      }
    }

    title.setText(reminder.getAsString("notificationtitle"));
    description.setText(reminder.getAsString("notificationdescription"));
    // Stored values are clamped to the spinner range, so an out-of-range value selects the nearest
    // end.
    reminderType.setSelection(Math.max(0, Math.min(reminder.getAsInteger("remindertype"), reminderType.getCount() - 1)));
    repeat.setSelection(Math.max(0, Math.min(reminder.getAsInteger("repeat"), repeat.getCount() - 1)));
    // "open the record" is offered only for a reminder that has a record (set by a script)
    final boolean hasRecord = StringUtils.isNoneBlank(param.optString("TAP"), param.optString("GGUIDP"));
    final String[] actions = getResources().getStringArray(R.array.REMINDER_ACTIONS);
    // Arrays.copyOf keeps only the first two actions.
    action.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, hasRecord ? actions : Arrays.copyOf(actions, 2)));
    // notificationtype starts at 1 while spinner positions start at 0. A type outside the listed
    // actions falls back to the first one. For example, type 3 when only two actions are listed
    // gives position 0.
    final int type = reminder.getAsInteger("notificationtype") - 1;
    action.setSelection(type > 0 && type < action.getCount() ? type : 0);
    mail.setText(param.optString("MAIL"));

    // Changing repeat or the action shows or hides the until date and the mail field.
    final AdapterView.OnItemSelectedListener refresh = new SpinnerUtils.ItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        refreshViews();
      }
    };
    repeat.setOnItemSelectedListener(refresh);
    action.setOnItemSelectedListener(refresh);
    noticeDate.setOnClickListener(v -> pickDate("noticedate", true));
    dateStop.setOnClickListener(v -> pickDate("datestop", false));
    usersButton.setOnClickListener(v -> pickUsers());
    findViewById(R.id.save).setOnClickListener(v -> save());
    findViewById(R.id.close).setOnClickListener(v -> finish());
    // The first draw, once the spinners hold their values.
    refreshViews();
  }

  private static ContentValues newReminder(Syncone syncone) {
    // A new reminder starts at the current time: date, noticedate and dateb all take the same tid,
    // with no repetition and no end.
    final long now = SynconeUtils.getTidNow();
    final ContentValues values = new ContentValues();
    values.put("gguid", SynconeUtils.randomGguid());
    values.put("arc", 0);
    // The current user becomes the creator and the only entry in uta.
    values.put("uta", String.valueOf(syncone.getUserInfo().getAsInteger("id")));
    values.put("tap", "");
    values.put("gguidp", "");
    values.put("notificationtype", 1);
    values.put("date", now);
    values.put("noticedate", now);
    values.put("remindertype", 0);
    values.put("dateb", now);
    values.put("repeat", 0);
    values.put("datestop", 0L);
    values.put("read", 0);
    // "{}" so that param parses to an empty object.
    values.put("param", "{}");
    return values;
  }

  private void refreshViews() {
    final DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    noticeDate.setText(format.format(SynconeUtils.getDateFromTid(reminder.getAsLong("noticedate"))));
    final long stop = reminder.getAsLong("datestop");
    // A datestop of 0 means no end.
    dateStop.setText(stop > 0 ? getString(R.string.REMINDER_UNTIL, DateFormat.getDateInstance(DateFormat.MEDIUM).format(SynconeUtils.getDateFromTid(stop))) : getString(R.string.REMINDER_NO_END));
    // The until date is shown only for a repeating reminder.
    ViewUtils.setVisibility(dateStop, repeat.getSelectedItemPosition() > 0);
    final List<String> names = new ArrayList<>();
    for (Integer id : chosenUsers) {
      names.add(users.get(id));
    }
    usersButton.setText(names.isEmpty() ? getString(R.string.REMINDER_NO_USERS) : StringUtils.join(names, ", "));
    // The mail field is shown only for the second action.
    ViewUtils.setVisibility(mail, action.getSelectedItemPosition() == 1);
  }

  /** A date, then (for the notice date) its time; the until date is the end of its day. */
  private void pickDate(String column, boolean withTime) {
    final Calendar calendar = Calendar.getInstance();
    final long tid = reminder.getAsLong(column);
    // An unset date (0) opens the picker at the notice date instead.
    calendar.setTime(tid > 0 ? SynconeUtils.getDateFromTid(tid) : SynconeUtils.getDateFromTid(reminder.getAsLong("noticedate")));
    new DatePickerDialog(this, (view, year, month, day) -> {
      calendar.set(year, month, day);
      if (withTime) {
        new TimePickerDialog(this, (timeView, hour, minute) -> {
          calendar.set(Calendar.HOUR_OF_DAY, hour);
          calendar.set(Calendar.MINUTE, minute);
          // Seconds are zeroed, so picking 14:30 stores exactly 14:30:00.
          calendar.set(Calendar.SECOND, 0);
          reminder.put(column, SynconeUtils.getTidFromDate(calendar.getTime()));
          refreshViews();
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
      } else {
        // Set to 23:59:59 so the until date covers the whole chosen day.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        reminder.put(column, SynconeUtils.getTidFromDate(calendar.getTime()));
        refreshViews();
      }
    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
  }

  private void pickUsers() {
    final Integer[] ids = users.keySet().toArray(new Integer[0]);
    // The dialog edits checked in place, and it is read back only on OK, so cancelling leaves
    // chosenUsers as it was.
    final boolean[] checked = new boolean[ids.length];
    for (int i = 0; i < ids.length; i++) {
      checked[i] = chosenUsers.contains(ids[i]);
    }
    new AlertDialog.Builder(this)
        .setTitle(R.string.REMINDER_USERS)
        .setMultiChoiceItems(users.values().toArray(new String[0]), checked, (dialog, which, isChecked) -> checked[which] = isChecked)
        .setPositiveButton(R.string.OK, (dialog, which) -> {
          chosenUsers.clear();
          for (int i = 0; i < ids.length; i++) {
            if (checked[i]) {
              chosenUsers.add(ids[i]);
            }
          }
          refreshViews();
        })
        .setNegativeButton(R.string.CANCEL, null)
        .show();
  }

  private void save() {
    reminder.put("notificationtitle", title.getText().toString());
    reminder.put("notificationdescription", description.getText().toString());
    reminder.put("remindertype", reminderType.getSelectedItemPosition());
    reminder.put("repeat", repeat.getSelectedItemPosition());
    // Without repetition the end date is cleared, even if one was picked earlier.
    if (repeat.getSelectedItemPosition() == 0) {
      reminder.put("datestop", 0L);
    }
    // the creator first, then the users it goes to
    String[] uta = { ReminderUtils.creatorId(reminder) };
    for (Integer id : chosenUsers) {
      // For example, creator 5 with chosen users 12 and 7 gives uta "5|12|7".
      uta = ArrayUtils.add(uta, String.valueOf(id));
    }
    reminder.put("uta", StringUtils.join(uta, '|'));
    // Back to the 1-based value stored in notificationtype.
    reminder.put("notificationtype", action.getSelectedItemPosition() + 1);
    try {
      // The address is kept only for the mail action and cleared for the others.
      param.put("MAIL", action.getSelectedItemPosition() == 1 ? mail.getText().toString().trim() : "");
    } catch (JSONException e) {
      // param unchanged
    }
    reminder.put("param", param.toString());
    // a reminder moved to another time notifies again
    final long dateb = ReminderUtils.tidAnticipate(reminder.getAsLong("noticedate"), reminder.getAsInteger("remindertype"));
    if (dateb != reminder.getAsLong("dateb")) {
      reminder.put("read", 0);
    }
    reminder.put("dateb", dateb);
    final boolean opened = syncone.openDatabase();
    try {
      if (isNew) {
        // ind and the system name are set only on the first save of a new row.
        reminder.put("ind", SynconeUtils.getNextInd(syncone, "so_notifications"));
        reminder.put("notificationsystem", getString(R.string.config_system));
      }
      // A sync is flagged only when the write succeeded. The activity closes either way.
      if (syncone.updateRecords("so_notifications", Collections.singletonList(reminder))) {
        syncone.flagAutoSync();
      }
    } finally {
      if (opened) {
        syncone.closeDatabase();
      }
    }
    finish();
  }
}
