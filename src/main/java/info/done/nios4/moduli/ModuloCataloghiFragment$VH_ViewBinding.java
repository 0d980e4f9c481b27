/*
 * Binds the carousel row holder's image field to the view with id image and clears it again on
 * unbind. The binding holds its target only until unbind() runs once.
 */
package info.done.nios4.moduli;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class ModuloCataloghiFragment$VH_ViewBinding implements Unbinder {
    private ModuloCataloghiFragment.VH target;

    @UiThread
    public ModuloCataloghiFragment$VH_ViewBinding(
            ModuloCataloghiFragment.VH target, View source) {
        this.target = target;

        target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ModuloCataloghiFragment.VH target = this.target;
        // A second unbind() finds target already null and throws instead of silently doing
        // nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.image = null;
    }
}
