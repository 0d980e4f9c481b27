/*
 * Fills the thumbnail and page-number views of a page holder by id from the row view, and nulls
 * them again in unbind.
 */
package info.done.nios4.moduli.cataloghi.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class CatalogoPagesGridActivity$PaginaVH_ViewBinding implements Unbinder {
  private CatalogoPagesGridActivity.PaginaVH target;

  public CatalogoPagesGridActivity$PaginaVH_ViewBinding(CatalogoPagesGridActivity.PaginaVH target,
      View source) {
    this.target = target;

    // Both lookups are required, so the page layout must provide the thumb and page_number ids
    // with these view types.
    target.thumb = Utils.findRequiredViewAsType(source, R.id.thumb, "field 'thumb'", ImageView.class);
    target.pageNumber = Utils.findRequiredViewAsType(source, R.id.page_number, "field 'pageNumber'", TextView.class);
  }

  @Override
  public void unbind() {
    CatalogoPagesGridActivity.PaginaVH target = this.target;
    // The target is set to null on the first unbind, so any later call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.thumb = null;
    target.pageNumber = null;
  }
}
