/*
 * Fills the thumbnail, results-count and page-number views of a search-result page holder by id
 * from the row view, and nulls them again in unbind.
 */
package info.done.nios4.moduli.cataloghi.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class CatalogoPagesGridActivity$PaginaRisultatiVH_ViewBinding implements Unbinder {
  private CatalogoPagesGridActivity.PaginaRisultatiVH target;

  public CatalogoPagesGridActivity$PaginaRisultatiVH_ViewBinding(
      CatalogoPagesGridActivity.PaginaRisultatiVH target, View source) {
    this.target = target;

    // Each lookup throws if the layout lacks the id or the view has another type, so a layout
    // missing any of the three views fails at binding time.
    target.thumb = Utils.findRequiredViewAsType(source, R.id.thumb, "field 'thumb'", ImageView.class);
    target.results = Utils.findRequiredViewAsType(source, R.id.results, "field 'results'", TextView.class);
    target.pageNumber = Utils.findRequiredViewAsType(source, R.id.page_number, "field 'pageNumber'", TextView.class);
  }

  @Override
  public void unbind() {
    CatalogoPagesGridActivity.PaginaRisultatiVH target = this.target;
    // Clearing the target first makes a repeated unbind fail rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.thumb = null;
    target.results = null;
    target.pageNumber = null;
  }
}
