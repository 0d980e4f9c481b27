/*
 * Opens a system chooser for a file exposed through a FileProvider content URI, typed as a PDF.
 * The chooser lists share targets for ACTION_SEND and, as an extra entry, the apps that can view
 * the file.
 */
package info.done.nios4.utils.io;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import androidx.core.content.FileProvider;

import java.io.File;

public final class FileSharingUtils {

  public static void sendOrView(Activity activity, File file) {
    Intent targetShareIntent = new Intent(Intent.ACTION_SEND);
    // The authority must match a FileProvider declared in the manifest, and the file must lie in
    // one of its configured paths, or getUriForFile throws IllegalArgumentException.
    targetShareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "info.done.oneorder.provider", file));
    targetShareIntent.setType("application/pdf");

    // Lets the receiving app read the content URI without storage permissions of its own.
    targetShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    Intent targetViewIntent = new Intent(Intent.ACTION_VIEW);
    targetViewIntent.setDataAndType(FileProvider.getUriForFile(activity, "info.done.oneorder.provider", file), "application/pdf");

    targetViewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    Intent chooser = Intent.createChooser(targetShareIntent, null);
    // Offer viewing the file as an extra option next to the share targets
    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { targetViewIntent });

    activity.startActivity(chooser);
  }

}
