/*
 * Starts a mail message to a given support address with a subject built from the app name, letting
 * the user pick the mail app.
 */
package info.done.nios4.support;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import info.done.nios4.R;

/**
 * Opens the user's mail app on a new message to the support address.
 */
public final class SupportMailTo {

  private SupportMailTo() {
  }

  public static void open(Context context, String email) {
    final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
    intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.SUPPORT_MAIL_SUBJECT, context.getString(R.string.app_name)));
    try {
      // NEW_TASK lets a non-activity context start the chooser; without a matching app nothing
      // happens.
      context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (ActivityNotFoundException e) {
      // no mail app
    }
  }
}
