/*
 * Connects a gallery thumbnail holder to its layout. The constructor finds the thumbnail image and
 * its border view by id and stores them in the holder, and throws if either is missing or of the
 * wrong type. unbind sets both fields back to null.
 */
package info.done.nios4.moduli.cart;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class CartPopupActivity$GalleryVH_ViewBinding implements Unbinder {
  private CartPopupActivity.GalleryVH target;

  @UiThread
  public CartPopupActivity$GalleryVH_ViewBinding(CartPopupActivity.GalleryVH target, View source) {
    this.target = target;

    target.thumb = Utils.findRequiredViewAsType(source, R.id.thumb, "field 'thumb'", ImageView.class);
    target.border = Utils.findRequiredView(source, R.id.border, "field 'border'");
  }

  @Override
  @CallSuper
  public void unbind() {
    CartPopupActivity.GalleryVH target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.thumb = null;
    target.border = null;
  }
}
