/*
 * Binds the popup layout's web view and progress view to the activity's fields and wires the
 * refresh and close buttons to its methods through debouncing click listeners; unbind reverses all
 * of it and may run only once.
 */
package info.done.nios4.moduli.html;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class NiosHtmlPopupActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind, so a second unbind throws IllegalStateException.
   */
  private NiosHtmlPopupActivity target;

  /**
   * These keep the refresh and close buttons so unbind can detach their listeners.
   */
  private View view7f0b02f5;
  private View view7f0b00e7;

  /**
   * With only the activity given, its window's decor view is the root searched for views.
   */
  public NiosHtmlPopupActivity_ViewBinding(NiosHtmlPopupActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public NiosHtmlPopupActivity_ViewBinding(final NiosHtmlPopupActivity target, View source) {
    this.target = target;

    View view;
    // The required lookups fail immediately if a view id is absent from the layout.
    target.webView = Utils.findRequiredViewAsType(source, R.id.web_view, "field 'webView'", NiosHtmlWebView.class);
    target.progress = Utils.findRequiredView(source, R.id.progress, "field 'progress'");
    view = Utils.findRequiredView(source, R.id.refresh, "method 'refresh'");
    view7f0b02f5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.refresh();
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
  public void unbind() {
    NiosHtmlPopupActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;
    target.progress = null;

    view7f0b02f5.setOnClickListener(null);
    view7f0b02f5 = null;
    view7f0b00e7.setOnClickListener(null);
    view7f0b00e7 = null;
  }
}
