/*
 * The intent builders put a mode in the intent and, for renew and upgrade, the database name.
 * onCreate reads them back to choose the title and show the name, and always shows the unavailable
 * message. The result is set to cancelled before anything else, so a caller that started the
 * screen for a result sees no purchase however the screen is closed.
 */
package info.done.nios4.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import info.done.nios4.R;

/**
 * The purchase screen: renewal of a cloud database, upgrade of a local one to the cloud, a new
 * cloud database, or the unlock. Billing can't be had here (stand-in): the screen says so and the
 * purchase stays unpaid (RESULT_CANCELED).
 */
public class PurchaseCloudActivity extends AppCompatActivity {

  /**
   * Extra keys and mode values shared by the intent builders and onCreate.
   */
  static final String EXTRA_MODE = "mode";
  static final String EXTRA_DATABASE_NAME = "databaseName";

  static final int MODE_RENEW = 1;
  static final int MODE_UPGRADE = 2;
  static final int MODE_UNLOCK = 3;
  static final int MODE_NEW = 4;

  public static Intent getIntentForRenew(Context context, String databaseName) {
    return new Intent(context, PurchaseCloudActivity.class).putExtra(EXTRA_MODE, MODE_RENEW).putExtra(EXTRA_DATABASE_NAME, databaseName);
  }

  public static Intent getIntentForUpgrade(Context context, String databaseName) {
    return new Intent(context, PurchaseCloudActivity.class).putExtra(EXTRA_MODE, MODE_UPGRADE).putExtra(EXTRA_DATABASE_NAME, databaseName);
  }

  public static Intent getIntentForNewCloudDatabase(Context context) {
    return new Intent(context, PurchaseCloudActivity.class).putExtra(EXTRA_MODE, MODE_NEW);
  }

  public static Intent getIntentForUnlock(Context context) {
    return new Intent(context, PurchaseCloudActivity.class).putExtra(EXTRA_MODE, MODE_UNLOCK);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_purchase_cloud);
    // Set up front, so finishing through back or the close button reports cancelled.
    setResult(Activity.RESULT_CANCELED);

    // A missing mode falls back to upgrade, and any unknown mode also gets the upgrade title.
    final int mode = getIntent().getIntExtra(EXTRA_MODE, MODE_UPGRADE);
    // Null for unlock and new, which leaves the name view empty.
    final String databaseName = getIntent().getStringExtra(EXTRA_DATABASE_NAME);
    ((TextView) findViewById(R.id.title)).setText(mode == MODE_RENEW ? R.string.SIDEBAR_RENEW
        : mode == MODE_UNLOCK ? R.string.SIDEBAR_PURCHASE_UNLOCK : mode == MODE_NEW ? R.string.PURCHASE_NEW_CLOUD_DATABASE : R.string.SIDEBAR_UPGRADE_CLOUD);
    ((TextView) findViewById(R.id.database_name)).setText(databaseName);
    ((TextView) findViewById(R.id.message)).setText(R.string.PURCHASE_UNAVAILABLE);
    findViewById(R.id.close).setOnClickListener(v -> finish());
  }
}
