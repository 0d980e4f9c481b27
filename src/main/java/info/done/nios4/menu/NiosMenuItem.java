/*
 * Builds a menu entry with chained setters; NiosMenu reads the package fields to draw the row and
 * decide what a tap does. An item with a subMenu never runs its click listener.
 */
package info.done.nios4.menu;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import java.util.List;

/**
 * One entry of a NiosMenu: icon, label, optional tip, and either a click listener or a submenu
 * whose items are built when it opens.
 */
public class NiosMenuItem {

    public interface Listener {
        /**
         * @param position index of the item in its menu
         * @param data     the item clicked
         */
        void onClick(int position, Object data);
    }

    public interface SubMenu {
        List<NiosMenuItem> getItems();
    }

    @DrawableRes int icon = 0;
    private String label = null;
    @StringRes private int labelRes = 0;
    String tip = null;
    Listener click = null;
    SubMenu subMenu = null;

    public NiosMenuItem icon(@DrawableRes int icon) {
        this.icon = icon;
        return this;
    }

    public NiosMenuItem label(String label) {
        this.label = label;
        return this;
    }

    public NiosMenuItem label(@StringRes int label) {
        this.labelRes = label;
        return this;
    }

    public NiosMenuItem tip(String tip) {
        this.tip = tip;
        return this;
    }

    public NiosMenuItem click(Listener click) {
        this.click = click;
        return this;
    }

    public NiosMenuItem subMenu(SubMenu subMenu) {
        this.subMenu = subMenu;
        return this;
    }

    String getLabel(Context context) {
        // A text label wins over a resource: the resource is used only when no text is set and its
        // id is not 0. With neither set, null is returned.
        return label == null && labelRes != 0 ? context.getString(labelRes) : label;
    }
}
