/*
 * Finds the cart summary activity's list, empty-state view, badge and confirm button inside a root
 * view, stores them on the activity, and wires the confirm, delete and close views to its handlers
 * through ButterKnife's debouncing click listener. The lookups and listener hookups happen once,
 * in the constructor. unbind reverses them and may run only once for each instance.
 */
package info.done.nios4.moduli.cart;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class CartSummaryActivity_ViewBinding implements Unbinder {
  private CartSummaryActivity target;

  /**
   * These three fields keep the clicked views only so that unbind can detach their listeners and
   * then drop them.
   */
  private View view7f0b00bb;

  private View view7f0b00bc;

  private View view7f0b00e7;

  @UiThread
  public CartSummaryActivity_ViewBinding(CartSummaryActivity target) {
    // The search root is the activity's decor view, so the activity's content must already be set,
    // or the required lookups below fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CartSummaryActivity_ViewBinding(final CartSummaryActivity target, View source) {
    this.target = target;

    View view;
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    target.listEmpty = Utils.findRequiredView(source, R.id.list_empty, "field 'listEmpty'");
    target.cartBadge = Utils.findRequiredViewAsType(source, R.id.cart_badge, "field 'cartBadge'", TextView.class);
    // One lookup serves both the confirmCart handler and the buttonConfirm field, so the error
    // text names both.
    view = Utils.findRequiredView(source, R.id.cart_confirm, "field 'buttonConfirm' and method 'confirmCart'");
    target.buttonConfirm = Utils.castView(view, R.id.cart_confirm, "field 'buttonConfirm'", TextView.class);
    view7f0b00bb = view;
    // Each handler goes through DebouncingOnClickListener, which ignores rapid repeated clicks
    // instead of calling the activity again.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.confirmCart(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cart_delete, "method 'deleteCart'");
    view7f0b00bc = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.deleteCart();
      }
    });
    view = Utils.findRequiredView(source, R.id.close, "method 'close'");
    view7f0b00e7 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CartSummaryActivity target = this.target;
    // A second call finds target already null and throws, so each binding must be unbound exactly
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
    target.listEmpty = null;
    target.cartBadge = null;
    target.buttonConfirm = null;

    // The listeners capture the activity, so clearing them keeps the views from holding it after
    // unbind.
    view7f0b00bb.setOnClickListener(null);
    view7f0b00bb = null;
    view7f0b00bc.setOnClickListener(null);
    view7f0b00bc = null;
    view7f0b00e7.setOnClickListener(null);
    view7f0b00e7 = null;
  }
}
