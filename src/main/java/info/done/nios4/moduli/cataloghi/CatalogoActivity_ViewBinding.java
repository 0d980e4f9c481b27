/*
 * Connects the catalog screen's layout to its activity. The one-argument constructor searches
 * under the window's decor view, and the two-argument one searches under any given root. Each view
 * found is copied into a field of the activity, and debounced click handlers are attached that
 * forward to activity methods. Lookups use ButterKnife's required-view helpers, so a missing id or
 * a wrong view type stops construction with an error naming the field or method. unbind() may run
 * only once: it drops the activity reference first, then nulls the activity's view fields and
 * detaches every listener held here.
 */
package info.done.nios4.moduli.cataloghi;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;
import info.done.nios4.moduli.cataloghi.pdf.PDFPager;
import info.done.nios4.utils.ui.SearchView;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Binds CatalogoActivity's views and click handlers from a view tree, and unbind() releases them.
 * Each clicked view keeps its own field so unbind can remove its listener, even for list_icon,
 * search, share, close1 and close2, which have no field on target.
 */
public class CatalogoActivity_ViewBinding implements Unbinder {
  /**
   * Activity that receives the bound views. unbind() sets it to null, and that null is how a
   * second unbind is detected.
   */
  private CatalogoActivity target;

  private View cartClickedView;

  private View cartAddAllClickedView;

  private View bookmarksClickedView;

  private View listIconClickedView;

  private View searchClickedView;

  private View actionsClickedView;

  private View closeClickedView;

  private View closeIconClickedView;

  /**
   * Uses the activity window's decor view as the search root, so the content view must already be
   * set or the required lookups fail.
   */
  public CatalogoActivity_ViewBinding(CatalogoActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public CatalogoActivity_ViewBinding(final CatalogoActivity target, View source) {
    this.target = target;

    View view;
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", MaterialProgressBar.class);
    target.drawer = Utils.findRequiredViewAsType(source, R.id.drawer, "field 'drawer'", DrawerLayout.class);
    target.search = Utils.findRequiredViewAsType(source, R.id.list_search, "field 'search'", SearchView.class);
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    target.pagerWrapper = Utils.findRequiredViewAsType(source, R.id.pager_wrapper, "field 'pagerWrapper'", RelativeLayout.class);
    target.pager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'pager'", PDFPager.class);
    // The cart view serves both as a field on the activity and as a click target, so the
    // description string names both and a failed lookup says which binding needed it.
    view = Utils.findRequiredView(source, R.id.cart, "field 'cartButton' and method 'cartClick'");
    target.cartButton = view;
    cartClickedView = view;
    // DebouncingOnClickListener ignores a click that comes before the previous one has been
    // released, so a quick double tap calls cartClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cartClick(p0);
      }
    });
    target.cartIcon = Utils.findRequiredView(source, R.id.cart_icon, "field 'cartIcon'");
    target.cartBadge = Utils.findRequiredViewAsType(source, R.id.cart_badge, "field 'cartBadge'", TextView.class);
    view = Utils.findRequiredView(source, R.id.cart_add_all, "field 'cartAddAllButton' and method 'cartAddAll'");
    target.cartAddAllButton = view;
    cartAddAllClickedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cartAddAll(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.bookmarks, "field 'bookmarks' and method 'bookmarks'");
    target.bookmarks = view;
    bookmarksClickedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.bookmarks();
      }
    });
    view = Utils.findRequiredView(source, R.id.list_icon, "method 'listIcon'");
    listIconClickedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.listIcon();
      }
    });
    view = Utils.findRequiredView(source, R.id.search, "method 'search'");
    searchClickedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.search();
      }
    });
    // The share view's click goes to showActions, which receives the clicked view itself.
    view = Utils.findRequiredView(source, R.id.share, "method 'showActions'");
    actionsClickedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showActions(p0);
      }
    });
    // close1 and close2 both call target.close(), so either view closes.
    view = Utils.findRequiredView(source, R.id.close1, "method 'close'");
    closeClickedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close();
      }
    });
    view = Utils.findRequiredView(source, R.id.close2, "method 'close'");
    closeIconClickedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close();
      }
    });
  }

  @Override
  public void unbind() {
    CatalogoActivity target = this.target;
    // A second call finds target null and throws here, before touching the click-view fields,
    // which would already be null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleView = null;
    target.progressBar = null;
    target.drawer = null;
    target.search = null;
    target.list = null;
    target.pagerWrapper = null;
    target.pager = null;
    target.cartButton = null;
    target.cartIcon = null;
    target.cartBadge = null;
    target.cartAddAllButton = null;
    target.bookmarks = null;

    // Detaching each listener stops later clicks from reaching the activity, and nulling the field
    // then drops this binding's reference to the view.
    cartClickedView.setOnClickListener(null);
    cartClickedView = null;
    cartAddAllClickedView.setOnClickListener(null);
    cartAddAllClickedView = null;
    bookmarksClickedView.setOnClickListener(null);
    bookmarksClickedView = null;
    listIconClickedView.setOnClickListener(null);
    listIconClickedView = null;
    searchClickedView.setOnClickListener(null);
    searchClickedView = null;
    actionsClickedView.setOnClickListener(null);
    actionsClickedView = null;
    closeClickedView.setOnClickListener(null);
    closeClickedView = null;
    closeIconClickedView.setOnClickListener(null);
    closeIconClickedView = null;
  }
}
