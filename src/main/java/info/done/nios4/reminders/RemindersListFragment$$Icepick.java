/*
 * Keeps the fragment's filter across state saves. save writes it into the Bundle as a Serializable
 * under "filter", and restore reads it back but does nothing when there is no saved state.
 */
package info.done.nios4.reminders;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

/**
 * Saves the selected filter tab into the Bundle and restores it from there.
 */
public class RemindersListFragment$$Icepick<T extends RemindersListFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  /**
   * The helper is built with this class's name and the bundler map, which nothing here fills.
   */
  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.reminders.RemindersListFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // Null state means a fresh start, so the fragment keeps its own default filter.
    if (state == null) return;
    target.filter = (info.done.nios4.reminders.RemindersAdapter.Filter) H.getSerializable(state, "filter");
    // The superclass state is restored after this class's field, while save writes it first.
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putSerializable(state, "filter", target.filter);
  }
}
