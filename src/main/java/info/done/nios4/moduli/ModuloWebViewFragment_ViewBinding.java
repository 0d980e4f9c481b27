/*
 * Connects ModuloWebViewFragment to its layout: it stores the web view, the progress view and the
 * bottom toolbar in the fragment. Clicks on the actions button go to showActions(). unbind()
 * clears these references and the listener, and throws if called twice.
 */
package info.done.nios4.moduli;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;
import info.done.nios4.moduli.html.NiosHtmlWebView;

public class ModuloWebViewFragment_ViewBinding implements Unbinder {
  private ModuloWebViewFragment target;

  private View view7f080103;

  public ModuloWebViewFragment_ViewBinding(ModuloWebViewFragment target, View source) {
    this.target = target;

    View view;
    // The web view is checked to be a NiosHtmlWebView when found; a missing view throws.
    target.webView = Utils.findRequiredViewAsType(source, R.id.web_view, "field 'webView'", NiosHtmlWebView.class);
    target.progress = Utils.findRequiredView(source, R.id.progress, "field 'progress'");
    target.toolbarBottom = Utils.findRequiredView(source, R.id.toolbar_bottom, "field 'toolbarBottom'");
    view = Utils.findRequiredView(source, R.id.actions, "method 'showActions'");
    view7f080103 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showActions(p0);
      }
    });
  }

  @Override
  public void unbind() {
    ModuloWebViewFragment target = this.target;
    // Nulling target makes a repeated unbind fail instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;
    target.progress = null;
    target.toolbarBottom = null;

    view7f080103.setOnClickListener(null);
    view7f080103 = null;
  }
}
