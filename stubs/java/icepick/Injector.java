// Stand-in for Icepick's Injector (not served by a registry): the base of the checked-in
// "<Class>$$Icepick" helpers and the Helper that prefixes their Bundle keys.
package icepick;

import android.os.Bundle;

import java.io.Serializable;
import java.util.Map;

public class Injector {

  /** Base helper: a class with no @State of its own saves and restores nothing. */
  public static class Object<T> extends Injector {
    public void restore(T target, Bundle state) {
    }

    public void save(T target, Bundle state) {
    }
  }

  public static class Helper {
    private final String baseKey;

    /**
     * The bundlers are ignored here, unlike Icepick's Helper, which uses them for fields that have
     * a custom Bundler.
     */
    public Helper(String baseKey, Map<String, Bundler<?>> bundlers) {
      this.baseKey = baseKey;
    }

    public boolean getBoolean(Bundle state, String key) {
      return state.getBoolean(baseKey + key);
    }

    public void putBoolean(Bundle state, String key, boolean value) {
      state.putBoolean(baseKey + key, value);
    }

    public int getInt(Bundle state, String key) {
      return state.getInt(baseKey + key);
    }

    public void putInt(Bundle state, String key, int value) {
      state.putInt(baseKey + key, value);
    }

    public double getDouble(Bundle state, String key) {
      return state.getDouble(baseKey + key);
    }

    public void putDouble(Bundle state, String key, double value) {
      state.putDouble(baseKey + key, value);
    }

    public String getString(Bundle state, String key) {
      return state.getString(baseKey + key);
    }

    public void putString(Bundle state, String key, String value) {
      state.putString(baseKey + key, value);
    }

    public Serializable getSerializable(Bundle state, String key) {
      return state.getSerializable(baseKey + key);
    }

    public void putSerializable(Bundle state, String key, Serializable value) {
      state.putSerializable(baseKey + key, value);
    }
  }
}
