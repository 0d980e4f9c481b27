/*
 * Connects ModuloMappaFragment to its layout: it finds five views by id and stores two of them in
 * the fragment's fields. Each of the five gets a debounced click listener that calls a fragment
 * handler. unbind() removes the listeners and clears every reference, so it can only run once.
 */
package info.done.nios4.moduli;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class ModuloMappaFragment_ViewBinding implements Unbinder {
  private ModuloMappaFragment target;

  private View view7f0800e2;

  private View view7f0800be;

  private View view7f0801f4;

  private View view7f0800a6;

  private View view7f080103;

  /**
   * findRequiredView throws when an id is absent from the layout, with a message naming the field
   * or method it was wanted for.
   */
  public ModuloMappaFragment_ViewBinding(ModuloMappaFragment target, View source) {
    this.target = target;

    View view;
    // new_insertion is stored as newInsertionButton and its clicks call newInsertion().
    view = Utils.findRequiredView(source, R.id.new_insertion, "field 'newInsertionButton' and method 'newInsertion'");
    target.newInsertionButton = view;
    view7f0800e2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.newInsertion();
      }
    });
    // archives is stored as archivesButton and passes the clicked view on, so the archives menu
    // can anchor to it.
    view = Utils.findRequiredView(source, R.id.archives, "field 'archivesButton' and method 'showArchives'");
    target.archivesButton = view;
    view7f0800be = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showArchives(p0);
      }
    });
    // These three views are not stored in fragment fields; they only need click handlers.
    view = Utils.findRequiredView(source, R.id.zoom_to_fit, "method 'zoomToFit'");
    view7f0801f4 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.zoomToFit();
      }
    });
    view = Utils.findRequiredView(source, R.id.as_list, "method 'asList'");
    view7f0800a6 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.asList();
      }
    });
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
    ModuloMappaFragment target = this.target;
    // Nulling target below makes a second unbind call throw instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.newInsertionButton = null;
    target.archivesButton = null;

    // Removing the listeners drops the views' references to the fragment.
    view7f0800e2.setOnClickListener(null);
    view7f0800e2 = null;
    view7f0800be.setOnClickListener(null);
    view7f0800be = null;
    view7f0801f4.setOnClickListener(null);
    view7f0801f4 = null;
    view7f0800a6.setOnClickListener(null);
    view7f0800a6 = null;
    view7f080103.setOnClickListener(null);
    view7f080103 = null;
  }
}
