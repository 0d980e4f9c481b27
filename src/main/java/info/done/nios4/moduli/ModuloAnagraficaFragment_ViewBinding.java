/*
 * Looks up each view the list module needs in the inflated layout, stores it in the fragment's
 * fields and wires the buttons to fragment methods; unbind reverses all of it. A missing id, or a
 * view of the wrong class, makes the lookup throw at once with the field name in the message.
 * Button views are also kept in private fields because unbind must still remove their listeners
 * after it has nulled the fragment's references. The binding must be created after the layout is
 * inflated, and unbound once when those views go away.
 */
package info.done.nios4.moduli;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import info.done.nios4.R;
import info.done.nios4.utils.ui.SearchView;

/**
 * Binds the list module's views and click handlers (written in the style of the generated bindings).
 */
public class ModuloAnagraficaFragment_ViewBinding implements Unbinder {
  /**
   * Null after unbind; a second unbind then throws.
   */
  private ModuloAnagraficaFragment target;

  /**
   * Each of these private fields holds the same view as the matching fragment field, kept only so
   * unbind can clear its listener.
   */
  private View cartButtonView;

  private View newInsertionButtonView;

  private View actionsButtonView;

  private View archivesButtonView;

  private View asListButtonView;

  private View asCalendarButtonView;

  private View asMapButtonView;

  private View asGalleryButtonView;

  @UiThread
  public ModuloAnagraficaFragment_ViewBinding(final ModuloAnagraficaFragment target, View source) {
    this.target = target;

    // Reused for each button: the view is found once, stored in both the fragment and the private
    // field, then given a listener.
    View view;
    // findRequiredView returns a plain View; findRequiredViewAsType also casts it and fails with
    // the given description if the view has another class.
    target.content = Utils.findRequiredView(source, R.id.content, "field 'content'");
    target.totaliWrapperView = Utils.findRequiredView(source, R.id.totali_wrapper, "field 'totaliWrapperView'");
    target.totaleTView = Utils.findRequiredView(source, R.id.totale_t, "field 'totaleTView'");
    target.totaleTTitleView = Utils.findRequiredViewAsType(source, R.id.totale_t_title, "field 'totaleTTitleView'", TextView.class);
    target.totaleTValueView = Utils.findRequiredViewAsType(source, R.id.totale_t_value, "field 'totaleTValueView'", TextView.class);
    target.totalePView = Utils.findRequiredView(source, R.id.totale_p, "field 'totalePView'");
    target.totalePTitleView = Utils.findRequiredViewAsType(source, R.id.totale_p_title, "field 'totalePTitleView'", TextView.class);
    target.totalePValueView = Utils.findRequiredViewAsType(source, R.id.totale_p_value, "field 'totalePValueView'", TextView.class);
    target.totaleNView = Utils.findRequiredView(source, R.id.totale_n, "field 'totaleNView'");
    target.totaleNTitleView = Utils.findRequiredViewAsType(source, R.id.totale_n_title, "field 'totaleNTitleView'", TextView.class);
    target.totaleNValueView = Utils.findRequiredViewAsType(source, R.id.totale_n_value, "field 'totaleNValueView'", TextView.class);
    // The list is bound as IndexFastScrollRecyclerView, so the layout must use that class at this
    // id.
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", IndexFastScrollRecyclerView.class);
    target.listEmpty = Utils.findRequiredView(source, R.id.list_empty, "field 'listEmpty'");
    target.listEmptyWrapper = Utils.findRequiredView(source, R.id.list_empty_wrapper, "field 'listEmptyWrapper'");
    target.listEmptyIcon = Utils.findRequiredViewAsType(source, R.id.list_empty_icon, "field 'listEmptyIcon'", ImageView.class);
    target.listEmptyLabel = Utils.findRequiredViewAsType(source, R.id.list_empty_label, "field 'listEmptyLabel'", TextView.class);
    target.search = Utils.findRequiredViewAsType(source, R.id.search, "field 'search'", SearchView.class);
    // The description names both the field and the method, so a missing cart view reports what it
    // was meant to wire.
    view = Utils.findRequiredView(source, R.id.cart, "field 'cartButton' and method 'cartClick'");
    target.cartButton = view;
    cartButtonView = view;
    // DebouncingOnClickListener ignores further clicks until the next frame, so a fast double tap
    // calls cartClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cartClick();
      }
    });
    target.cartBadge = Utils.findRequiredViewAsType(source, R.id.cart_badge, "field 'cartBadge'", TextView.class);
    target.cartIcon = Utils.findRequiredView(source, R.id.cart_icon, "field 'cartIcon'");
    view = Utils.findRequiredView(source, R.id.new_insertion, "field 'newInsertionButton' and method 'newInsertion'");
    target.newInsertionButton = view;
    newInsertionButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.newInsertion();
      }
    });
    // showActions and showArchives receive the tapped view; the other handlers take no argument.
    view = Utils.findRequiredView(source, R.id.actions, "field 'actionsButton' and method 'showActions'");
    target.actionsButton = view;
    actionsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showActions(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.archives, "field 'archivesButton' and method 'showArchives'");
    target.archivesButton = view;
    archivesButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showArchives(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.as_list, "field 'asListButton' and method 'asList'");
    target.asListButton = view;
    asListButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.asList();
      }
    });
    // Calendar, map and gallery all call asMode, which receives no view, so the three buttons run
    // the same code.
    view = Utils.findRequiredView(source, R.id.as_calendar, "field 'asCalendarButton' and method 'asMode'");
    target.asCalendarButton = view;
    asCalendarButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.asMode();
      }
    });
    view = Utils.findRequiredView(source, R.id.as_map, "field 'asMapButton' and method 'asMode'");
    target.asMapButton = view;
    asMapButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.asMode();
      }
    });
    view = Utils.findRequiredView(source, R.id.as_gallery, "field 'asGalleryButton' and method 'asMode'");
    target.asGalleryButton = view;
    asGalleryButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.asMode();
      }
    });
  }

  /**
   * A subclass binding that overrides unbind must call this one.
   */
  @Override
  @CallSuper
  public void unbind() {
    ModuloAnagraficaFragment target = this.target;
    // The target is cleared right after this check, so any later call lands here and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fragment fields are cleared first, so the fragment keeps no views once its layout is
    // destroyed. The listeners then come off through the private fields, which still hold the
    // views.
    target.content = null;
    target.totaliWrapperView = null;
    target.totaleTView = null;
    target.totaleTTitleView = null;
    target.totaleTValueView = null;
    target.totalePView = null;
    target.totalePTitleView = null;
    target.totalePValueView = null;
    target.totaleNView = null;
    target.totaleNTitleView = null;
    target.totaleNValueView = null;
    target.list = null;
    target.listEmpty = null;
    target.listEmptyWrapper = null;
    target.listEmptyIcon = null;
    target.listEmptyLabel = null;
    target.search = null;
    target.cartBadge = null;
    target.cartIcon = null;
    target.cartButton = null;
    target.newInsertionButton = null;
    target.actionsButton = null;
    target.archivesButton = null;
    target.asListButton = null;
    target.asCalendarButton = null;
    target.asMapButton = null;
    target.asGalleryButton = null;

    // Removing the listeners also drops the anonymous listeners' reference to target.
    cartButtonView.setOnClickListener(null);
    cartButtonView = null;
    newInsertionButtonView.setOnClickListener(null);
    newInsertionButtonView = null;
    actionsButtonView.setOnClickListener(null);
    actionsButtonView = null;
    archivesButtonView.setOnClickListener(null);
    archivesButtonView = null;
    asListButtonView.setOnClickListener(null);
    asListButtonView = null;
    asCalendarButtonView.setOnClickListener(null);
    asCalendarButtonView = null;
    asMapButtonView.setOnClickListener(null);
    asMapButtonView = null;
    asGalleryButtonView.setOnClickListener(null);
    asGalleryButtonView = null;
  }
}
