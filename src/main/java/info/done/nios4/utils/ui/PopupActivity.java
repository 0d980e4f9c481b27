package info.done.nios4.utils.ui;

import info.done.nios4.reminders.ReminderNotificationReceiverActivity;

/**
 * Base of the screens shown as popups over the current one (catalogue bookmarks and search, HTML
 * popups). The manifest gives them the AppTheme.Popup theme; each subclass closes itself when a
 * reminder notification asks to navigate (notificationGoRequest).
 */
public abstract class PopupActivity extends ReminderNotificationReceiverActivity {
}
