package info.done.nios4.reminders;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import info.done.nios4.R;
import info.done.nios4.master.DatabaseManager;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeUtils;

import java.util.Collections;
import java.util.Date;

/**
 * Creates or edits a reminder of the current database (a so_notifications row).
 */
public class ReminderEditorActivity extends AppCompatActivity {

  private static final String EXTRA_GGUID = "gguid";

  private Syncone syncone;
  private ContentValues reminder;
  private boolean isNew;

  private EditText title;
  private EditText description;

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

    final String gguid = getIntent().getStringExtra(EXTRA_GGUID);
    final boolean opened = syncone.openDatabase();
    try {
      reminder = gguid != null ? syncone.modelForTable("so_notifications", gguid) : null;
      isNew = reminder == null;
      if (isNew) {
        reminder = newReminder(syncone);
      }
    } finally {
      if (opened) {
        syncone.closeDatabase();
      }
    }
    title.setText(reminder.getAsString("notificationtitle"));
    description.setText(reminder.getAsString("notificationdescription"));
    findViewById(R.id.save).setOnClickListener(v -> save());
    findViewById(R.id.close).setOnClickListener(v -> finish());
  }

  private static ContentValues newReminder(Syncone syncone) {
    final long now = SynconeUtils.getTidFromDate(new Date());
    final ContentValues values = new ContentValues();
    values.put("gguid", SynconeUtils.randomGguid());
    values.put("arc", 0);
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
    values.put("param", "{}");
    return values;
  }

  private void save() {
    reminder.put("notificationtitle", title.getText().toString());
    reminder.put("notificationdescription", description.getText().toString());
    final boolean opened = syncone.openDatabase();
    try {
      if (isNew) {
        reminder.put("ind", SynconeUtils.getNextInd(syncone, "so_notifications"));
        reminder.put("notificationsystem", getString(R.string.config_system));
      }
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
