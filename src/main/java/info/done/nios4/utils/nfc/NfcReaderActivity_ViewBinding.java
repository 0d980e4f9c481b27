/*
 * Binds NfcReaderActivity's views: it fills the nfcIcon field and connects a click on the overlay
 * view to close(). ButterKnife.bind(this) in the activity's onCreate builds it from the window's
 * decor view, and unbind() undoes both bindings.
 */
package info.done.nios4.utils.nfc;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class NfcReaderActivity_ViewBinding implements Unbinder {

  private NfcReaderActivity target;

  private View overlayView;

  public NfcReaderActivity_ViewBinding(NfcReaderActivity activity) {
    this(activity, activity.getWindow().getDecorView());
  }

  public NfcReaderActivity_ViewBinding(final NfcReaderActivity target, View source) {
    this.target = target;

    // Throws if the layout lacks the nfc_icon view or that view is not an ImageView; the
    // description names the field in the error.
    target.nfcIcon = Utils.findRequiredViewAsType(source, R.id.nfc_icon, "field 'nfcIcon'", ImageView.class);

    overlayView = Utils.findRequiredView(source, R.id.overlay, "method 'close'");
    // The debouncing listener ignores clicks that arrive right after one is handled, so a double
    // tap calls close() only once.
    overlayView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close();
      }
    });
  }

  @Override
  public void unbind() {
    NfcReaderActivity target = this.target;
    // A second unbind finds target null and fails instead of passing silently.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.nfcIcon = null;

    overlayView.setOnClickListener(null);
    overlayView = null;

  }
}
