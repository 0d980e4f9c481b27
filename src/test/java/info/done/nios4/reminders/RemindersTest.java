package info.done.nios4.reminders;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The reminders list of a cloud database: its filters, and which reminders open the editor. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static ContentValues reminder(String gguid, String uta, int arc, Date noticedate) {
		ContentValues cv = new ContentValues();
		cv.put("gguid", gguid);
		cv.put("uta", uta);
		cv.put("arc", arc);
		cv.put("notificationtitle", gguid);
		cv.put("noticedate", SynconeUtils.getTidFromDate(noticedate));
		return cv;
	}

	@Test
	public void listFiltersAndEditableReminders() {
		Database cloud = new Database();
		cloud.name = "reminders_cloud";
		cloud.cloudSize = "0";
		DatabaseManager.updateDatabases(context, new ArrayList<>(Collections.singletonList(cloud)), false, false);
		DatabaseManager.setCurrentDatabase(context, cloud.name);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, 1);
		Date tomorrow = day.getTime();
		day.add(Calendar.DAY_OF_YEAR, -2);
		Date yesterday = day.getTime();
		// the current (unknown) user has id 0: "mine" was created by it, "shared" by user 5
		Syncone syncone = DatabaseManager.getCurrentSyncone(context);
		syncone.updateRecords("so_notifications", Arrays.asList(
				reminder("mine", "0|5", 0, tomorrow), reminder("shared", "5|0", 0, tomorrow),
				reminder("past", "0", 0, yesterday), reminder("hidden", "0", 9000, tomorrow), reminder("other", "5", 0, tomorrow)));

		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		RemindersListFragment fragment = RemindersListFragment.newInstance();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		ListView list = fragment.getView().findViewById(R.id.list);
		// all: the latest first; hidden ones and those of other users never
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("past", titles(list).get(2));

		fragment.getView().findViewById(R.id.filter_future).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(new HashSet<>(Arrays.asList("mine", "shared")), new HashSet<>(titles(list)));
		fragment.getView().findViewById(R.id.filter_past).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Collections.singletonList("past"), titles(list));

		// only the creator's reminders open the editor
		fragment.getView().findViewById(R.id.filter_future).performClick();
		ShadowLooper.idleMainLooper();
		int mine = titles(list).indexOf("mine");
		shadowOf(activity).getNextStartedActivity(); // the notification permission request
		list.performItemClick(null, 1 - mine, 1 - mine);
		assertNull(shadowOf(activity).getNextStartedActivity());
		list.performItemClick(null, mine, mine);
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReminderEditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("mine", editor.getStringExtra("gguid"));
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((ContentValues) list.getAdapter().getItem(i)).getAsString("notificationtitle"));
		}
		return titles;
	}

	@Test
	public void reminderTimeIsTheNoticeDateLessTheChosenAdvance() {
		long notice = 20260315090000L;
		assertEquals(notice, ReminderUtils.tidAnticipate(notice, 0));
		assertEquals(20260315084500L, ReminderUtils.tidAnticipate(notice, 2));
		assertEquals(20260314090000L, ReminderUtils.tidAnticipate(notice, 6));
		assertEquals(20260308090000L, ReminderUtils.tidAnticipate(notice, 8));
		assertEquals(notice, ReminderUtils.tidAnticipate(notice, 99));
	}
}
