/*
 * Wires GridActivity's title TextView and close button from a root view. The one-argument
 * constructor uses the window's decor view as that root. Clicks on close pass through a debouncing
 * listener to close(). unbind releases both references and the listener, and a second unbind
 * throws IllegalStateException.
 */
package info.done.nios4.editing.grid;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class GridActivity_ViewBinding implements Unbinder {
  private GridActivity target;

  private View view2131427559;

  public GridActivity_ViewBinding(GridActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public GridActivity_ViewBinding(final GridActivity target, View source) {
    this.target = target;

    View view;
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.close, "method 'close'");
    view2131427559 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.close();
      }
    });
  }

  @Override
  public void unbind() {
    GridActivity target = this.target;
    // Clearing target first makes any later unbind fail fast instead of acting twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleView = null;

    view2131427559.setOnClickListener(null);
    view2131427559 = null;

  }
}
