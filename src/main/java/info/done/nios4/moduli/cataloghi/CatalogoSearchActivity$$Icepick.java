/*
 * Saves and restores the search screen's query text and search type in a Bundle when the activity
 * is recreated, using keys prefixed with this class's name through the helper. restore ignores a
 * null bundle, which leaves the field defaults in place.
 */
package info.done.nios4.moduli.cataloghi;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CatalogoSearchActivity$$Icepick<T extends CatalogoSearchActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.moduli.cataloghi.CatalogoSearchActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle source) {
    if (source == null) return;
    target.searchQuery = H.getString(source, "searchQuery");
    // searchType is stored as a Serializable enum and cast back to SearchType on restore.
    target.searchType = (info.done.nios4.moduli.cataloghi.CatalogoSearchActivity.SearchType) H.getSerializable(source, "searchType");
    super.restore(target, source);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "searchQuery", target.searchQuery);
    H.putSerializable(state, "searchType", target.searchType);
  }
}
