/*
 * Fills an in-memory list with reminders from so_notifications and draws each one as a row with
 * title, description and formatted notice date. loadReminders rebuilds the list on the calling
 * thread and then notifies the view, and clearReminders empties it. The filter adds a noticedate
 * bound against the current TID. The same pipe-wrapped uta match used by the due check keeps only
 * the current user's rows.
 */
package info.done.nios4.reminders;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The current user's visible reminders (so_notifications), all or only future or past ones by
 * their notice date.
 */
public class RemindersAdapter extends BaseAdapter {

  /**
   * ALL adds no date condition.
   */
  public enum Filter { ALL, FUTURE, PAST }

  private final LayoutInflater inflater;
  private final List<ContentValues> reminders = new ArrayList<>();

  public RemindersAdapter(LayoutInflater inflater) {
    this.inflater = inflater;
  }

  /**
   * The query runs on the caller's thread, and the database is closed afterwards only if this call
   * opened it.
   */
  public void loadReminders(Context context, Database database, Filter filter) {
    final Syncone syncone = database.syncone(context);
    final boolean opened = syncone.openDatabase();
    try {
      final String now = String.valueOf(SynconeUtils.getTidNow());
      final String userId = String.valueOf(syncone.getUserInfo().getAsInteger("id"));
      // Pipes around uta let the LIKE match whole ids: user 7 matches "3|7" but not "17".
      String where = "arc < 9000 AND ('|' || uta || '|') LIKE ?";
      final List<String> args = new ArrayList<>();
      args.add("%|" + userId + "|%");
      // A reminder whose notice date is exactly now counts as FUTURE, and PAST leaves it out.
      if (filter == Filter.FUTURE) {
        where += " AND noticedate >= ?";
        args.add(now);
      } else if (filter == Filter.PAST) {
        where += " AND noticedate < ?";
        args.add(now);
      }
      reminders.clear();
      // FUTURE passes true as the ordering flag and ALL and PAST pass false, so their lists are
      // ordered differently on noticedate.
      reminders.addAll(syncone.modelForTable("so_notifications", null, "noticedate", filter == Filter.FUTURE, where, args.toArray(new String[0])));
    } finally {
      if (opened) {
        syncone.closeDatabase();
      }
    }
    notifyDataSetChanged();
  }

  public void clearReminders() {
    reminders.clear();
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return reminders.size();
  }

  @Override
  public Object getItem(int position) {
    return reminders.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position is used as the id, so ids change when the list is reloaded.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Reuses the recycled row view when the list supplies one, and inflates a new one otherwise.
    final View view = convertView != null ? convertView : inflater.inflate(R.layout.item_reminder, parent, false);
    final ContentValues reminder = reminders.get(position);
    ((TextView) view.findViewById(R.id.title)).setText(reminder.getAsString("notificationtitle"));
    ((TextView) view.findViewById(R.id.description)).setText(reminder.getAsString("notificationdescription"));
    // A missing or non-positive notice date shows an empty date text.
    final Long noticedate = reminder.getAsLong("noticedate");
    ((TextView) view.findViewById(R.id.date)).setText(noticedate != null && noticedate > 0
        ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(SynconeUtils.getDateFromTid(noticedate)) : "");
    return view;
  }
}
