/*
 * Fills a data list row holder from its layout. Title, subtitle and value must exist, while the
 * title extension, index bar spacer, cart, cart badge, colour and image are looked up as optional.
 * unbind nulls all nine fields.
 */
package info.done.nios4.moduli.common;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

/**
 * Binds a list row; the optional views may be missing from a row layout (written in the style of the generated bindings).
 */
public class DataListAdapter$VH_ViewBinding implements Unbinder {
  private DataListAdapter.VH target;

  @UiThread
  public DataListAdapter$VH_ViewBinding(DataListAdapter.VH target, View source) {
    this.target = target;

    // A required view that is absent throws, naming the field in the message.
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    // An optional lookup leaves the field null when the layout has no such id, so code that uses
    // titleExp or the other optional views must check for null.
    target.titleExp = Utils.findOptionalViewAsType(source, R.id.title_exp, "field 'titleExp'", TextView.class);
    target.subtitle = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'subtitle'", TextView.class);
    target.value = Utils.findRequiredViewAsType(source, R.id.value, "field 'value'", TextView.class);
    target.indexBarSpacer = Utils.findOptionalViewAsType(source, R.id.index_bar_spacer, "field 'indexBarSpacer'", View.class);
    target.cart = Utils.findOptionalViewAsType(source, R.id.cart, "field 'cart'", View.class);
    target.cartBadge = Utils.findOptionalViewAsType(source, R.id.cart_badge, "field 'cartBadge'", TextView.class);
    target.colore = Utils.findOptionalViewAsType(source, R.id.colore, "field 'colore'", View.class);
    target.immagine = Utils.findOptionalViewAsType(source, R.id.immagine, "field 'immagine'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DataListAdapter.VH target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.titleExp = null;
    target.subtitle = null;
    target.value = null;
    target.indexBarSpacer = null;
    target.cart = null;
    target.cartBadge = null;
    target.colore = null;
    target.immagine = null;
  }
}
