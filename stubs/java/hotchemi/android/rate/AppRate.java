// Stand-in for android-rate's AppRate: the served 1.0.1 has no getAppstoreIntent(), which the
// sidebar calls. Holds the two members that are called: the store page of this app, and a plain
// "rate this app" dialog that opens it.
package hotchemi.android.rate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

public final class AppRate {

  private final Context context;

  private AppRate(Context context) {
    this.context = context.getApplicationContext();
  }

  public static AppRate with(Context context) {
    return new AppRate(context);
  }

  public Intent getAppstoreIntent() {
    return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
  }

  public void showRateDialog(Activity activity) {
    // A bare OK/Cancel dialog that remembers nothing, unlike the library's, which adds a later
    // choice and stores the answer.
    new AlertDialog.Builder(activity)
        .setMessage(context.getApplicationInfo().loadLabel(context.getPackageManager()))
        .setPositiveButton(android.R.string.ok, (d, w) -> {
          try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
          } catch (Exception ignored) {
            // no browser
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }
}
