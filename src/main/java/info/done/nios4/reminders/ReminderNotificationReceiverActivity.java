package info.done.nios4.reminders;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens that a reminder falling due may leave: when the user chooses to go to the
 * reminder's target, the screen is asked to close (saving or discarding first) and then calls the
 * callback, which opens the target from it.
 */
public abstract class ReminderNotificationReceiverActivity extends AppCompatActivity {

  public interface Callback {
    void go(Activity from);
  }

  protected abstract void notificationGoRequest(Callback callback);
}
