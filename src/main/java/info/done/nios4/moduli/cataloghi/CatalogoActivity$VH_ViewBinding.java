/*
 * Binds the five views of a page-list row to the fields of a CatalogoActivity.VH when the row is
 * built, and fails at once if any of them is missing from the row layout. unbind() clears the
 * fields again and releases the holder.
 */
package info.done.nios4.moduli.cataloghi;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class CatalogoActivity$VH_ViewBinding implements Unbinder {
  private CatalogoActivity.VH target;

  public CatalogoActivity$VH_ViewBinding(CatalogoActivity.VH target, View source) {
    this.target = target;

    target.current = Utils.findRequiredView(source, R.id.current, "field 'current'");
    target.thumbWrapper = Utils.findRequiredView(source, R.id.thumb_wrapper, "field 'thumbWrapper'");
    target.thumb = Utils.findRequiredViewAsType(source, R.id.thumb, "field 'thumb'", ImageView.class);
    target.bookmark = Utils.findRequiredViewAsType(source, R.id.bookmark, "field 'bookmark'", ImageView.class);
    target.pageNumber = Utils.findRequiredViewAsType(source, R.id.page_number, "field 'pageNumber'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CatalogoActivity.VH target = this.target;
    // target is nulled on the first call, so a second unbind throws instead of doing nothing. This
    // makes a double release show up.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.current = null;
    target.thumbWrapper = null;
    target.thumb = null;
    target.bookmark = null;
    target.pageNumber = null;
  }
}
