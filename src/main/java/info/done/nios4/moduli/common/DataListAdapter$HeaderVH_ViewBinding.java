/*
 * Binds a list section header: the constructor stores the required label text view in the holder,
 * throwing if the layout lacks it, and unbind nulls it again.
 */
package info.done.nios4.moduli.common;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4.R;

/**
 * Binds a section header (written in the style of the generated bindings).
 */
public class DataListAdapter$HeaderVH_ViewBinding implements Unbinder {
  private DataListAdapter.HeaderVH target;

  @UiThread
  public DataListAdapter$HeaderVH_ViewBinding(DataListAdapter.HeaderVH target, View source) {
    this.target = target;

    target.label = Utils.findRequiredViewAsType(source, R.id.label, "field 'label'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DataListAdapter.HeaderVH target = this.target;
    // Once the target is cleared, a repeated unbind throws instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.label = null;
  }
}
