/*
 * Binds SidebarSupportFragment's buy, custom_setup and back views to its methods through debounced
 * click listeners. Each view is kept here so unbind can detach its listener; no fragment fields
 * are set.
 */
package info.done.nios4.home.sidebar;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class SidebarSupportFragment_ViewBinding implements Unbinder {
  private SidebarSupportFragment target;

  private View view7f0b00a8;

  private View view7f0b0122;

  private View view7f0b0084;

  public SidebarSupportFragment_ViewBinding(final SidebarSupportFragment target, View source) {
    this.target = target;

    View view;
    // Each lookup throws an exception quoting the method name if the layout lacks the id.
    view = Utils.findRequiredView(source, R.id.buy, "method 'buy'");
    view7f0b00a8 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buy();
      }
    });
    view = Utils.findRequiredView(source, R.id.custom_setup, "method 'customSetup'");
    view7f0b0122 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.customSetup();
      }
    });
    view = Utils.findRequiredView(source, R.id.back, "method 'back'");
    view7f0b0084 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.back();
      }
    });
  }

  @Override
  public void unbind() {
    SidebarSupportFragment target = this.target;
    // target is cleared first, so a second unbind throws rather than detaching again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only listeners are removed, since the constructor assigned no fragment fields; this drops
    // the references the listeners hold to the fragment.
    view7f0b00a8.setOnClickListener(null);
    view7f0b00a8 = null;
    view7f0b0122.setOnClickListener(null);
    view7f0b0122 = null;
    view7f0b0084.setOnClickListener(null);
    view7f0b0084 = null;
  }
}
