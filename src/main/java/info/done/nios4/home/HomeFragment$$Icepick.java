/*
 * Saves and restores no state of its own for a HomeFragment, and passes both calls unchanged to
 * the base injector.
 */
package info.done.nios4.home;

import android.os.Bundle;

import icepick.Injector;

/**
 * Base of the home fragments' state helpers: the home fragment itself keeps no state.
 */
public class HomeFragment$$Icepick<T extends HomeFragment> extends Injector.Object<T> {
  @Override public void restore(T target, Bundle state) {
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
  }
}
