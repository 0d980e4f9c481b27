/*
 * Extends the row bindings for gallery cells. After the parent binds the common row views, this
 * class stores the item wrapper, background, detail view, cart wrapper, remove button and quantity
 * text, all of them required. unbind nulls them before the parent releases its own.
 */
package info.done.nios4.moduli.common;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import info.done.nios4.R;

/**
 * Adds the gallery cell's views to the row bindings (written in the style of the generated bindings).
 */
public class DataListGalleriaAdapter$VH_ViewBinding extends DataListAdapter$VH_ViewBinding {
  private DataListGalleriaAdapter.VH target;

  @UiThread
  public DataListGalleriaAdapter$VH_ViewBinding(DataListGalleriaAdapter.VH target, View source) {
    // The parent constructor must run first; it also stores the holder as its own target.
    super(target, source);

    this.target = target;

    target.itemWrapper = Utils.findRequiredView(source, R.id.item_wrapper, "field 'itemWrapper'");
    target.background = Utils.findRequiredView(source, R.id.background, "field 'background'");
    target.dettaglio = Utils.findRequiredView(source, R.id.dettaglio, "field 'dettaglio'");
    target.cartWrapper = Utils.findRequiredView(source, R.id.cart_wrapper, "field 'cartWrapper'");
    // cartRemove is kept as a plain view, and no listener is attached here.
    target.cartRemove = Utils.findRequiredView(source, R.id.cart_remove, "field 'cartRemove'");
    target.cartQ = Utils.findRequiredViewAsType(source, R.id.cart_q, "field 'cartQ'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DataListGalleriaAdapter.VH target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemWrapper = null;
    target.background = null;
    target.dettaglio = null;
    target.cartWrapper = null;
    target.cartRemove = null;
    target.cartQ = null;

    // Releases the common views, which are held through the parent's separate target.
    super.unbind();
  }
}
