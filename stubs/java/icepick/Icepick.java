// Stand-in for Icepick's runtime (not served by a registry). As the checked-in helpers expect, it
// finds "<Class>$$Icepick" for the object's class or its nearest superclass that has one, and lets
// it save or restore the @State fields. A class chain with no helper saves nothing.
package icepick;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class Icepick {

  private static final Injector.Object<Object> NONE = new Injector.Object<>();
  private static final Map<Class<?>, Injector.Object<Object>> INJECTORS = new LinkedHashMap<>();

  public static <T> void saveInstanceState(T target, Bundle state) {
    if (state != null) {
      injectorFor(target.getClass()).save(target, state);
    }
  }

  public static <T> void restoreInstanceState(T target, Bundle state) {
    if (state != null) {
      injectorFor(target.getClass()).restore(target, state);
    }
  }

  @SuppressWarnings("unchecked")
  private static synchronized Injector.Object<Object> injectorFor(Class<?> cls) {
    Injector.Object<Object> injector = INJECTORS.get(cls);
    if (injector != null) {
      return injector;
    }
    final String name = cls.getName();
    if (name.startsWith("android.") || name.startsWith("androidx.") || name.startsWith("java.")) {
      injector = NONE;
    } else {
      try {
        injector = (Injector.Object<Object>) Class.forName(name + "$$Icepick", true, cls.getClassLoader()).getDeclaredConstructor().newInstance();
      } catch (ClassNotFoundException e) {
        injector = cls.getSuperclass() != null ? injectorFor(cls.getSuperclass()) : NONE;
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException("Unable to create " + name + "$$Icepick", e);
      }
    }
    INJECTORS.put(cls, injector);
    return injector;
  }
}
