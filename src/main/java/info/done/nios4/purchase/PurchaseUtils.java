/*
 * Answers two build and billing questions: a resource flag for white-label builds with buying
 * turned off, and Play Billing availability, which is always false.
 */
package info.done.nios4.purchase;

import android.content.Context;

import info.done.nios4.R;

/**
 * Billing helpers. Billing can't be had here: this stand-in answers that it is not available.
 */
public final class PurchaseUtils {

  private PurchaseUtils() {
  }

  /** A white-label build with buying turned off. */
  public static boolean isWhiteLabelNoBuy(Context context) {
    return context.getResources().getBoolean(R.bool.config_white_label_no_buy);
  }

  public static boolean isPlayBillingAvailableInCountry() {
    return false;
  }
}
