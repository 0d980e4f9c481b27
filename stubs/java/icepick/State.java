// Stand-in for Icepick's @State (not served by a registry): marks a field that a
// "<Class>$$Icepick" helper saves and restores. Nothing reads it at run time.
package icepick;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface State {
}
