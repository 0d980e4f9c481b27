/*
 * Extends the catalog page grid bindings with the views of the search screen. The parent
 * constructor binds its own part first; this class then adds the result list, the refresh button,
 * the search box, and the two search-type switches with their wrapper. unbind clears this class's
 * fields and listeners before handing over to the parent.
 */
package info.done.nios4.moduli.cataloghi;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;
import info.done.nios4.moduli.cataloghi.utils.CatalogoPagesGridActivity_ViewBinding;
import info.done.nios4.utils.ui.SearchView;

public class CatalogoSearchActivity_ViewBinding extends CatalogoPagesGridActivity_ViewBinding {
  private CatalogoSearchActivity target;

  /**
   * A view that got a listener is kept here so that unbind can detach it.
   */
  private View view_list_refresh;

  private View view_search_pages;

  private View view_search_actions;

  public CatalogoSearchActivity_ViewBinding(CatalogoSearchActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public CatalogoSearchActivity_ViewBinding(final CatalogoSearchActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    // The refresh view is both a field of the activity and a click target wired to refresh.
    view = Utils.findRequiredView(source, R.id.list_refresh, "field 'listRefresh' and method 'refresh'");
    target.listRefresh = view;
    view_list_refresh = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.refresh();
      }
    });
    target.search = Utils.findRequiredViewAsType(source, R.id.search, "field 'search'", SearchView.class);
    view = Utils.findRequiredView(source, R.id.search_pages, "field 'searchPages' and method 'searchTypeClick'");
    // castView types the already found view as a TextView for the field, while the untyped
    // reference keeps the listener.
    target.searchPages = Utils.castView(view, R.id.search_pages, "field 'searchPages'", TextView.class);
    view_search_pages = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Both search-type views call searchTypeClick with the clicked view, so the handler can
        // tell them apart.
        target.searchTypeClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.search_actions, "field 'searchActions' and method 'searchTypeClick'");
    target.searchActions = Utils.castView(view, R.id.search_actions, "field 'searchActions'", TextView.class);
    view_search_actions = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.searchTypeClick(p0);
      }
    });
    target.searchTypeWrapper = Utils.findRequiredView(source, R.id.search_type_wrapper, "field 'searchTypeWrapper'");
  }

  @Override
  public void unbind() {
    CatalogoSearchActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // This class keeps its own target, separate from the parent's, which only super.unbind clears.
    this.target = null;

    target.list = null;
    target.listRefresh = null;
    target.search = null;
    target.searchPages = null;
    target.searchActions = null;
    target.searchTypeWrapper = null;

    view_list_refresh.setOnClickListener(null);
    view_list_refresh = null;
    view_search_pages.setOnClickListener(null);
    view_search_pages = null;
    view_search_actions.setOnClickListener(null);
    view_search_actions = null;

    // Runs last, after this class's own fields are cleared, so the views bound by the parent are
    // released too.
    super.unbind();
  }
}
