/*
 * Writes valueLat and valueLng of the geographic position editor into a Bundle and reads them
 * back. The parent injector handles the rest of the state: save calls it first, and restore calls
 * it after setting the two fields.
 */
package info.done.nios4.editing.editor;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

/**
 * Saves valueLat and valueLng into the Bundle and restores them from there.
 */
public class CampoEditorPosizioneGeograficaFragment$$Icepick<T extends CampoEditorPosizioneGeograficaFragment> extends Injector.Object<T> {
  /**
   * Empty because only the two double fields are handled.
   */
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

  private static final Injector.Helper H = new Injector.Helper("info.done.nios4.editing.editor.CampoEditorPosizioneGeograficaFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // With no saved state, as on first creation, the fields keep their current values.
    if (state == null) {
      return;
    }
    target.valueLat = H.getDouble(state, "valueLat");
    target.valueLng = H.getDouble(state, "valueLng");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putDouble(state, "valueLat", target.valueLat);
    H.putDouble(state, "valueLng", target.valueLng);
  }
}
