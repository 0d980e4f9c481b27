/*
 * Copies the activity's currentPDFPage into a Bundle on save and reads it back on restore, under
 * the key "currentPDFPage". The key prefix and bundler map held by the static helper are shared by
 * every instance.
 */
package info.done.nios4.moduli.cataloghi;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class CatalogoActivity$$Icepick<T extends CatalogoActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.moduli.cataloghi.CatalogoActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means nothing was saved, so the field and the parent's state are left as they
    // are.
    if (state == null) {
      return;
    }
    target.currentPDFPage = H.getInt(state, "currentPDFPage");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "currentPDFPage", target.currentPDFPage);
  }
}
