/*
 * Binds the name TextView of a catalog row's holder from the row view by id, and clears it again
 * in unbind.
 */
package info.done.nios4.moduli.cataloghi.utils;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class CatalogoPagesGridActivity$CatalogoVH_ViewBinding implements Unbinder {
  private CatalogoPagesGridActivity.CatalogoVH target;

  public CatalogoPagesGridActivity$CatalogoVH_ViewBinding(CatalogoPagesGridActivity.CatalogoVH target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the layout has no view with this id or the view has another
    // type.
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
  }

  @Override
  public void unbind() {
    CatalogoPagesGridActivity.CatalogoVH target = this.target;
    // A second unbind throws, because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.name = null;
  }
}
