/*
 * Extends the row bindings for column lists. The parent binds the common row views first and this
 * class adds the required item wrapper; unbind clears the wrapper before the parent clears the
 * rest.
 */
package info.done.nios4.moduli.common;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import info.done.nios4.R;

/**
 * Adds the cell wrapper to the row bindings (written in the style of the generated bindings).
 */
public class DataListColonneAdapter$VH_ViewBinding extends DataListAdapter$VH_ViewBinding {
  private DataListColonneAdapter.VH target;

  @UiThread
  public DataListColonneAdapter$VH_ViewBinding(DataListColonneAdapter.VH target, View source) {
    super(target, source);

    this.target = target;

    target.itemWrapper = Utils.findRequiredView(source, R.id.item_wrapper, "field 'itemWrapper'");
  }

  @Override
  @CallSuper
  public void unbind() {
    DataListColonneAdapter.VH target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemWrapper = null;

    // The parent keeps its own target, so its unbind must still run to release the common row
    // views.
    super.unbind();
  }
}
