/*
 * Saves and restores the fragment's listTitleVisible flag in a Bundle, on top of the state the
 * HomeFragment helper handles. Keys are built by the helper from the class-name prefix passed to
 * it plus the field name.
 */
package info.done.nios4.moduli;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import info.done.nios4.home.HomeFragment$$Icepick;

import java.util.HashMap;
import java.util.Map;

public class ModuloCataloghiFragment$$Icepick<T extends ModuloCataloghiFragment> extends HomeFragment$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.moduli.ModuloCataloghiFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means there is no saved state, so the field keeps its current value and the
    // parent restore is skipped too.
    if (state == null) return;
    target.listTitleVisible = H.getBoolean(state, "listTitleVisible");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "listTitleVisible", target.listTitleVisible);
  }
}
