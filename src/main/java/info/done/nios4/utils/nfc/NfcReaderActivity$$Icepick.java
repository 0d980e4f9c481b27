/*
 * Saves and restores NfcReaderActivity's nfcAdapterEnableRequested flag in the instance-state
 * Bundle, for Icepick.saveInstanceState and restoreInstanceState. Keeping the flag across
 * recreation stops onStart from sending the user to the NFC settings a second time.
 */
package info.done.nios4.utils.nfc;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class NfcReaderActivity$$Icepick<T extends NfcReaderActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.utils.nfc.NfcReaderActivity$$Icepick.", BUNDLERS);
  @Override public void restore(T target, Bundle state) {
    // A null Bundle means a fresh start, so the flag keeps its default of false.
    if (state == null) {
      return;
    }
    target.nfcAdapterEnableRequested = H.getBoolean(state, "nfcAdapterEnableRequested");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // The superclass state is written first, and then the flag.
    super.save(target, state);
    H.putBoolean(state, "nfcAdapterEnableRequested", target.nfcAdapterEnableRequested);
  }

}
