/*
 * Connects the cart popup activity to its layout and its buttons. The constructor fills the
 * activity's view fields, then wires seven clickable views to the activity's methods through
 * debounced listeners, keeping each of those views in a private field. unbind reverses both
 * halves: it nulls the activity's view fields and detaches each listener, after which the binding
 * cannot be used again.
 */
package info.done.nios4.moduli.cart;

import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class CartPopupActivity_ViewBinding implements Unbinder {
  private CartPopupActivity target;

  /**
   * A view that got a click listener is held here even when the activity has no field for it, so
   * that unbind can detach the listener.
   */
  private View viewcartadd;

  private View viewcartremove;

  private View viewimagezoom;

  private View viewbuttondettaglio;

  private View viewbuttoncart;

  private View viewbuttonclose;

  private View view7f0b02c2;

  @UiThread
  public CartPopupActivity_ViewBinding(CartPopupActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CartPopupActivity_ViewBinding(final CartPopupActivity target, View source) {
    this.target = target;

    View view;
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
    target.imageProgress = Utils.findRequiredView(source, R.id.image_progress, "field 'imageProgress'");
    target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'toolbarTitle'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.subtitle = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'subtitle'", TextView.class);
    target.value = Utils.findRequiredViewAsType(source, R.id.value, "field 'value'", TextView.class);
    target.imageGalleryWrapper = Utils.findRequiredView(source, R.id.image_gallery_wrapper, "field 'imageGalleryWrapper'");
    target.imageGalleryThumbs = Utils.findRequiredViewAsType(source, R.id.image_gallery_thumbs, "field 'imageGalleryThumbs'", RecyclerView.class);
    target.cartQuantity = Utils.findRequiredViewAsType(source, R.id.cart_q, "field 'cartQuantity'", TextView.class);
    // The add button is both stored in the activity and wired to cartAdd, hence the double
    // description used in the error message.
    view = Utils.findRequiredView(source, R.id.cart_add, "field 'cartAdd' and method 'cartAdd'");
    target.cartAdd = view;
    viewcartadd = view;
    // DebouncingOnClickListener ignores any click after a handled one until a re-enable posted to
    // the main thread has run, so a quick double tap adds only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cartAdd();
      }
    });
    target.cartQuantityButton = Utils.findRequiredViewAsType(source, R.id.cart_q_button, "field 'cartQuantityButton'", TextView.class);
    view = Utils.findRequiredView(source, R.id.cart_remove, "field 'cartRemove' and method 'cartRemove'");
    target.cartRemove = view;
    viewcartremove = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cartRemove();
      }
    });
    target.variantiListWrapper = Utils.findRequiredView(source, R.id.list_wrapper, "field 'variantiListWrapper'");
    target.variantiListTitle = Utils.findRequiredViewAsType(source, R.id.list_title, "field 'variantiListTitle'", TextView.class);
    target.variantiListFilter = Utils.findRequiredViewAsType(source, R.id.list_filter, "field 'variantiListFilter'", Spinner.class);
    target.variantiList = Utils.findRequiredViewAsType(source, R.id.list, "field 'variantiList'", RecyclerView.class);
    // The zoom view is only a click target, and the activity has no field for it.
    view = Utils.findRequiredView(source, R.id.image_zoom, "method 'imageZoom'");
    viewimagezoom = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.imageZoom();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_dettaglio, "method 'dettaglio'");
    viewbuttondettaglio = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.dettaglio();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_cart, "method 'cartClick'");
    viewbuttoncart = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // cartClick is the only handler here that receives the clicked view.
        target.cartClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_close, "method 'close'");
    viewbuttonclose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close();
      }
    });
    // A second view, found by its numeric id rather than an R constant, also calls close.
    view = Utils.findRequiredView(source, 2131428034, "method 'close'");
    view7f0b02c2 = view;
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
    CartPopupActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a repeated unbind throw instead of touching the views a second
    // time.
    this.target = null;

    target.image = null;
    target.imageProgress = null;
    target.toolbarTitle = null;
    target.title = null;
    target.subtitle = null;
    target.value = null;
    target.imageGalleryWrapper = null;
    target.imageGalleryThumbs = null;
    target.cartQuantity = null;
    target.cartAdd = null;
    target.cartQuantityButton = null;
    target.cartRemove = null;
    target.variantiListWrapper = null;
    target.variantiListTitle = null;
    target.variantiListFilter = null;
    target.variantiList = null;

    // The anonymous listeners capture the activity, so removing them keeps the views from holding
    // on to it once unbound.
    viewcartadd.setOnClickListener(null);
    viewcartadd = null;
    viewcartremove.setOnClickListener(null);
    viewcartremove = null;
    viewimagezoom.setOnClickListener(null);
    viewimagezoom = null;
    viewbuttondettaglio.setOnClickListener(null);
    viewbuttondettaglio = null;
    viewbuttoncart.setOnClickListener(null);
    viewbuttoncart = null;
    viewbuttonclose.setOnClickListener(null);
    viewbuttonclose = null;
    view7f0b02c2.setOnClickListener(null);
    view7f0b02c2 = null;
  }
}
