/*
 * Exercises the demo user's reminders through the real screens under Robolectric. setUp runs
 * before every test: it logs in, syncs the sample database and opens the home. Each test then
 * reads the home list, drives the editor, or writes so_notifications rows straight into the
 * syncone and advances the main looper's clock so the in-app notice shows. Results are checked in
 * the table: 14-digit date-time numbers (tids) and the uta user list, with ids joined by a pipe.
 */
package info.done.nios4.reminders;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


import info.done.nios4.R;
import info.done.nios4.StandInTestSupport;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.editing.grid.GridActivity;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.moduli.cart.CartSummaryActivity;
import info.done.nios4.purchase.PurchaseCloudActivity;
import info.done.nios4.welcome.database.CreateDatabaseActivity;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The demo user's reminders (rem- records of the sample database) from the home, the editor, and the in-app notice. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest extends StandInTestSupport {
	private final Context context = RuntimeEnvironment.getApplication();
	private HomeActivity home;
	/**
	 * Handle on the synced database; tests read and write so_notifications through it instead of
	 * the UI, so UI changes and direct writes meet in one place.
	 */
	private Syncone syncone;

	/** The demo user logs in, the sample database arrives by sync, the home opens with its reminders. */
	@Before
	public void setUp() {
		// The syncone comes from the logged-in database, so rows written by putReminder are the
		// ones the home and the notice read.
		syncone = loginDemoSynced(context).syncone(context);
		home = launchHome();
	}

	/**
	 * Reads notificationtitle from every row the home list adapter holds, in adapter order, so the
	 * order checked is the order shown; each item must be a ContentValues.
	 */
	private List<String> titles() {
		ListView list = home.findViewById(R.id.list);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((ContentValues) list.getAdapter().getItem(i)).getAsString("notificationtitle"));
		}
		return titles;
	}

	/** The next screen the activity started, past the notification permission request. */
	private static Intent nextScreen(Activity activity) {
		Intent next;
		// Drains started intents, skipping those with no component whose action contains
		// REQUEST_PERMISSIONS. It returns the first other intent, or null when none is left, so
		// null means no screen was started.
		do {
			next = shadowOf(activity).getNextStartedActivity();
		} while (next != null && next.getComponent() == null && next.getAction() != null && next.getAction().contains("REQUEST_PERMISSIONS"));
		return next;
	}

	/**
	 * Reads the AppCompat alert's title view, which is where the notice shows the reminder title.
	 */
	private static String title(AlertDialog notice) {
		return ((TextView) notice.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
	}

	@Test
	public void listFiltersAndEditingOnlyOwnReminders() {
		// all: the latest first; hidden ones (rem-5) and others' (rem-6) never
		assertEquals(Arrays.asList("Team meeting", "Call Rossi", "Inventory", "Send the price list"), titles());
		// The future filter keeps reminders not yet due, soonest first, which reverses their order
		// in the full list. The past filter keeps the due ones, latest first.
		click(home, R.id.filter_future);
		assertEquals(Arrays.asList("Call Rossi", "Team meeting"), titles());
		click(home, R.id.filter_past);
		assertEquals(Arrays.asList("Inventory", "Send the price list"), titles());

		// the agent made "Inventory": it doesn't open; "Send the price list" is the demo user's
		ListView list = home.findViewById(R.id.list);
		// Position 0 of the past filter; a null nextScreen shows that the click started nothing,
		// not even the editor.
		list.performItemClick(null, 0, 0);
		assertNull(nextScreen(home));
		list.performItemClick(null, 1, 1);
		ReminderEditorActivity editor = launchNext(home, ReminderEditorActivity.class);
		assertEquals("Send the price list", ((EditText) editor.findViewById(R.id.title)).getText().toString());
		((EditText) editor.findViewById(R.id.title)).setText("Send the new price list");
		((Spinner) editor.findViewById(R.id.reminder_type)).setSelection(0);
		click(editor, R.id.save);
		assertTrue(editor.isFinishing());

		// Reads the edited row back by its gguid, rem-3, to check what the editor wrote, not what
		// it shows.
		ContentValues saved = syncone.modelForTable("so_notifications", "rem-3");
		assertEquals("Send the new price list", saved.getAsString("notificationtitle"));
		// at the time of the notice now, so it notifies again; repetition, users and e-mail as they were
		assertEquals(20260115100000L, (long) saved.getAsLong("dateb"));
		assertEquals(0, (int) saved.getAsInteger("read"));
		assertEquals(3, (int) saved.getAsInteger("repeat"));
		assertEquals(20261231235959L, (long) saved.getAsLong("datestop"));
		assertEquals("1", saved.getAsString("uta"));
		// The regex pulls the MAIL value out of the param JSON text without parsing it, so only
		// the key and its quoted value need to be present.
		assertEquals("agente@example.com", saved.getAsString("param").replaceAll(".*\"MAIL\":\"([^\"]*)\".*", "$1"));
	}

	@Test
	public void newReminderSettingsAndUpgradeOfALocalDatabase() {
		click(home, R.id.new_insertion);
		ReminderEditorActivity editor = launchNext(home, ReminderEditorActivity.class);
		((EditText) editor.findViewById(R.id.title)).setText("Order coffee");
		click(editor, R.id.notice_date);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so 0 is the first month.
		date.updateDate(2032, 0, 20);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs posted work so the time picker that follows the date is showing when it is fetched.
		ShadowLooper.idleMainLooper();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		((Spinner) editor.findViewById(R.id.reminder_type)).setSelection(4);
		// to the agent too (the users besides the creator, by name)
		click(editor, R.id.users);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// Confirms the user choice dialog; without it the extra user would not reach uta.
		clickButton(DialogInterface.BUTTON_POSITIVE);
		click(editor, R.id.save);

		click(home, R.id.filter_future);
		// The new reminder is furthest in the future, so under the future filter it comes last.
		assertEquals(Arrays.asList("Call Rossi", "Team meeting", "Order coffee"), titles());
		ContentValues saved = syncone.modelForTable("so_notifications", null, null, "notificationtitle = ?", new String[]{"Order coffee"}).get(0);
		assertEquals(20320120093000L, (long) saved.getAsLong("noticedate"));
		// Spinner position 4 gives a one-hour advance: the 09:30 noticedate becomes 08:30 in
		// dateb, the time the notice fires.
		assertEquals(20320120083000L, (long) saved.getAsLong("dateb"));
		// User 1 plus the user picked in the dialog, joined by |.
		assertEquals("1|3", saved.getAsString("uta"));
		assertEquals("android", saved.getAsString("notificationsystem"));

		click(home, R.id.notification_settings);
		// The settings button starts the system's per-app notification settings screen.
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextScreen(home).getAction());

		// a local database has no reminders: its link leads to the upgrade
		Activity create = launch(CreateDatabaseActivity.class, new Intent(context, CreateDatabaseActivity.class));
		// Creating a database makes a new local one current, which the home then reflects.
		click(create, R.id.create);
		assertEquals(View.GONE, home.findViewById(R.id.reminders_wrapper).getVisibility());
		click(home, R.id.unavailable_link);
		Intent upgrade = nextScreen(home);
		assertEquals(PurchaseCloudActivity.class.getName(), upgrade.getComponent().getClassName());
		// The upgrade screen receives the name of the now current local database, so it knows
		// which one to upgrade.
		assertEquals(DatabaseManager.getCurrentDatabase(context).name, upgrade.getStringExtra("databaseName"));
	}

	/**
	 * Writes one so_notifications row as a sync would. The gguid doubles as the title, and
	 * noticedate equals dateb, so there is no advance. The tests use read 1 for a read row, arc
	 * 9000 for a hidden one, and a |-joined uta for its users.
	 */
	private void putReminder(String gguid, String uta, int arc, int read, long dateb, int type, String param) {
		ContentValues cv = new ContentValues();
		cv.put("gguid", gguid);
		cv.put("uta", uta);
		cv.put("arc", arc);
		cv.put("read", read);
		cv.put("notificationtitle", gguid);
		cv.put("noticedate", dateb);
		cv.put("dateb", dateb);
		cv.put("notificationtype", type);
		cv.put("param", param);
		syncone.updateRecords("so_notifications", Collections.singletonList(cv));
	}

	/**
	 * Turns now plus the given minutes into a tid; negative minutes give a time already due. The
	 * 60000L makes the product long, so large values can't overflow int.
	 */
	private static long minutesFromNow(int minutes) {
		return SynconeUtils.getTidFromDate(new Date(System.currentTimeMillis() + minutes * 60000L));
	}

	@Test
	public void reminderFallingDueInAGridGoesToItsRecord() {
		GridActivity grid = launch(GridActivity.class, GridActivity.buildIntent(context, "clienti"));
		// Kept so the assertion can prove that a new dialog appeared, not one left open before.
		Dialog before = ShadowDialog.getLatestDialog();
		// the reminder arrives (as by sync) while the grid is open, already due
		putReminder("due", "1", 0, 0, minutesFromNow(-1), 3, "{\"TAP\":\"clienti\",\"GGUIDP\":\"c-0002\"}");
		// Moving the main looper on a minute lets the next check find the row that is already due;
		// without it no notice shows.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(notice != before && notice.isShowing());
		assertEquals("due", title(notice));
		// The param's TAP table and GGUIDP record decide the target: the grid finishes, the form
		// opens on c-0002, and the row is marked read.
		clickButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(grid.isFinishing());
		Intent record = nextScreen(grid);
		assertEquals(DettaglioActivity.class.getName(), record.getComponent().getClassName());
		assertEquals("c-0002", record.getStringExtra("gguid"));
		assertEquals(1, (int) syncone.modelForTable("so_notifications", "due").getAsInteger("read"));
	}

	@Test
	public void onlyTheUsersUnreadDueRemindersNotifyOneAtATime() {
		// Due rows for user 1 are "mine" (5 minutes ago, with user 1 second in its uta) and "mine
		// later" (1 minute ago). "not yet" is in the future, "read" and "hidden" are excluded, and
		// "others" (3|11) shows that 11 does not count as user 1.
		putReminder("mine", "3|1", 0, 0, minutesFromNow(-5), 1, "{}");
		putReminder("mine later", "1", 0, 0, minutesFromNow(-1), 1, "{}");
		putReminder("not yet", "1", 0, 0, minutesFromNow(30), 1, "{}");
		putReminder("read", "1", 0, 1, minutesFromNow(-5), 1, "{}");
		putReminder("hidden", "1", 9000, 0, minutesFromNow(-5), 1, "{}");
		putReminder("others", "3|11", 0, 0, minutesFromNow(-5), 1, "{}");
		CartSummaryActivity.startActivity(home, "prodotti", "form-prodotti");
		Activity cart = launchNext(home, CartSummaryActivity.class);
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		// "mine" comes first because its dateb is older; "read" and "hidden" are just as old but
		// never shown.
		assertEquals("mine", title(notice));
		// closed: read, no screen leaves; the next due one comes at the next check
		clickButton(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(cart.isFinishing());
		assertNull(nextScreen(cart));
		// The next check, a minute on, brings the remaining due reminder.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("mine later", title(notice));
		// an alert's target is the home with the reminders
		clickButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(cart.isFinishing());
		Intent target = nextScreen(cart);
		assertEquals(HomeActivity.class.getName(), target.getComponent().getClassName());
		// CLEAR_TOP returns to a home already in the stack instead of stacking a new one.
		assertTrue((target.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Only "read" keeps read 1; the excluded rows stay 0, so showing notices marked nothing
		// else. The gguid is the failure message, to name the row.
		for (String gguid : new String[]{"not yet", "read", "hidden", "others"}) {
			ContentValues cv = syncone.modelForTable("so_notifications", gguid);
			assertEquals(gguid, gguid.equals("read") ? 1 : 0, (int) cv.getAsInteger("read"));
		}
	}

	@Test
	public void reminderTimeIsTheNoticeDateLessTheChosenAdvance() {
		long notice = 20260315090000L;
		// Advance codes traced: 0 and an unknown 99 leave the time as it is, 2 takes 15 minutes
		// off (09:00 becomes 08:45), 6 one day and 8 seven days.
		assertEquals(notice, ReminderUtils.tidAnticipate(notice, 0));
		assertEquals(20260315084500L, ReminderUtils.tidAnticipate(notice, 2));
		assertEquals(20260314090000L, ReminderUtils.tidAnticipate(notice, 6));
		assertEquals(20260308090000L, ReminderUtils.tidAnticipate(notice, 8));
		assertEquals(notice, ReminderUtils.tidAnticipate(notice, 99));
	}
}
