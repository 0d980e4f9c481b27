/*
 * Keeps the unlock as a single boolean in private shared preferences. isEnabled reads a resource
 * flag that says whether the unlock is offered, and isPurchased reads the stored flag, which is
 * false until setPurchased writes it.
 */
package info.done.nios4.purchase;

import android.content.Context;

import info.done.nios4.R;

/**
 * The one-time "unlock" purchase (scripts and exports on local databases). Billing stand-in: it
 * answers unpaid, and only a test's own call sets it.
 */
public final class PurchaseUnlock {

  private static final String PREFS = "PURCHASE_UNLOCK";
  private static final String KEY_PURCHASED = "purchased";

  private PurchaseUnlock() {
  }

  public static boolean isEnabled(Context context) {
    return context.getResources().getBoolean(R.bool.config_enable_purchase_unlock);
  }

  public static boolean isPurchased(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PURCHASED, false);
  }

  /** Only a test calls this: no billing here confirms a purchase. */
  static void setPurchased(Context context, boolean purchased) {
    // apply writes to disk asynchronously, but isPurchased sees the new value at once from the
    // in-memory preferences.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PURCHASED, purchased).apply();
  }
}
