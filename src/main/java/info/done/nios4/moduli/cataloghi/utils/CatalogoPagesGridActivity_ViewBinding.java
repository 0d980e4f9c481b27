/*
 * Wires the close button of a CatalogoPagesGridActivity to its close() method and later undoes
 * that wiring. The constructor finds R.id.button_close under the source view, keeps it, and
 * attaches a debouncing click listener that calls target.close(). unbind() may run only once,
 * because a second call finds target already null and throws.
 */
package info.done.nios4.moduli.cataloghi.utils;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class CatalogoPagesGridActivity_ViewBinding implements Unbinder {
  private CatalogoPagesGridActivity target;

  private View closeView;

  /**
   * The one-argument form binds against the window decor view, so R.id.button_close must be somewhere in
   * the activity's content.
   */
  public CatalogoPagesGridActivity_ViewBinding(CatalogoPagesGridActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public CatalogoPagesGridActivity_ViewBinding(final CatalogoPagesGridActivity target,
      View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.button_close, "method 'close'");
    // Kept so that unbind() can detach the listener and drop the reference.
    closeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close();
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    target = null;

    closeView.setOnClickListener(null);
    closeView = null;
  }
}
