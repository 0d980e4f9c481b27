/*
 * Connects a cart popup row holder to its layout. The constructor looks up the row's image, its
 * three texts, the cart area with its add and remove controls, and both badges, and writes each
 * into a field of the holder. unbind later sets every one of those fields back to null, so the
 * holder stops referencing the views. A required view that is absent or of another type makes the
 * constructor throw.
 */
package info.done.nios4.moduli.cart;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class CartPopupActivity$VH_ViewBinding implements Unbinder {
  private CartPopupActivity.VH target;

  @UiThread
  public CartPopupActivity$VH_ViewBinding(CartPopupActivity.VH target, View source) {
    this.target = target;

    target.immagine = Utils.findRequiredViewAsType(source, R.id.immagine, "field 'immagine'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.subtitle = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'subtitle'", TextView.class);
    target.value = Utils.findRequiredViewAsType(source, R.id.value, "field 'value'", TextView.class);
    // cart, cartAdd and cartRemove are kept as plain views, and no click listener is attached
    // here, so any click handling is left to the holder.
    target.cart = Utils.findRequiredView(source, R.id.cart, "field 'cart'");
    target.cartAdd = Utils.findRequiredView(source, R.id.cart_add, "field 'cartAdd'");
    target.cartBadgeAdd = Utils.findRequiredViewAsType(source, R.id.cart_badge_add, "field 'cartBadgeAdd'", TextView.class);
    target.cartRemove = Utils.findRequiredView(source, R.id.cart_remove, "field 'cartRemove'");
    target.cartBadge = Utils.findRequiredViewAsType(source, R.id.cart_badge, "field 'cartBadge'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CartPopupActivity.VH target = this.target;
    // Guards against a second unbind, which would otherwise null the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.immagine = null;
    target.title = null;
    target.subtitle = null;
    target.value = null;
    target.cart = null;
    target.cartAdd = null;
    target.cartBadgeAdd = null;
    target.cartRemove = null;
    target.cartBadge = null;
  }
}
