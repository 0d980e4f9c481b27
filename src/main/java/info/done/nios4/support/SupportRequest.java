/*
 * Builds the support-request URL from a string resource and adds the user's email and the current
 * database's seed as query parameters. It then opens the result in a browser.
 */
package info.done.nios4.support;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.User;
import info.done.nios4.master.UserLoginManager;

/**
 * Registers a support request: opens the configured support-request page with the user's email
 * and the current database's seed filled in.
 */
public final class SupportRequest {

  private SupportRequest() {
  }

  public static void register(Context context) {
    final Uri.Builder url = Uri.parse(context.getString(R.string.config_support_request_url)).buildUpon();
    final User user = UserLoginManager.getUser(context);
    // The email is sent only for a logged-in, non-anonymous user.
    if (user != null && !UserLoginManager.isAnonymous(context)) {
      url.appendQueryParameter("email", user.email);
    }
    final Database database = DatabaseManager.getCurrentDatabase(context);
    // With no current database the seed parameter is left out.
    if (database != null) {
      url.appendQueryParameter("seed", database.getSeed(context));
    }
    try {
      // NEW_TASK lets a non-activity context open the page; with no app able to open it, nothing
      // happens.
      context.startActivity(new Intent(Intent.ACTION_VIEW, url.build()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (ActivityNotFoundException e) {
      // no browser
    }
  }
}
