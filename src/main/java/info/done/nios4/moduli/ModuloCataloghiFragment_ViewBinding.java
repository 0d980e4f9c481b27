/*
 * Assigns the fragment's view fields from views found by id in the inflated layout, and attaches
 * debounced click listeners that call cartClick, bookmarks, showActions and search. Each lookup is
 * required, so a missing id fails at bind time. unbind() nulls every field and removes the four
 * listeners. It may run once, and a second call throws IllegalStateException.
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

import com.yarolegovich.discretescrollview.DiscreteScrollView;

import info.done.nios4.R;

public class ModuloCataloghiFragment_ViewBinding implements Unbinder {
    private ModuloCataloghiFragment target;

    /**
     * Kept only so that unbind() can remove the click listeners it set.
     */
    private View cartClickView;
    private View bookmarksView;
    private View actionsView;
    private View searchView;

    @UiThread
    public ModuloCataloghiFragment_ViewBinding(final ModuloCataloghiFragment target, View source) {
        this.target = target;

        target.listWrapper = Utils.findRequiredView(source, R.id.list_wrapper, "field 'listWrapper'");
        target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", DiscreteScrollView.class);
        target.listTitle = Utils.findRequiredViewAsType(source, R.id.list_title, "field 'listTitle'", TextView.class);
        target.listEmptyWrapper = Utils.findRequiredView(source, R.id.list_empty_wrapper, "field 'listEmptyWrapper'");
        target.listEmpty = Utils.findRequiredView(source, R.id.list_empty, "field 'listEmpty'");
        target.listEmptyIcon = Utils.findRequiredViewAsType(source, R.id.list_empty_icon, "field 'listEmptyIcon'", ImageView.class);
        target.listEmptyLabel = Utils.findRequiredViewAsType(source, R.id.list_empty_label, "field 'listEmptyLabel'", TextView.class);

        View view;
        // The cart view is both a field and the click target for cartClick.
        view = Utils.findRequiredView(source, R.id.cart, "field 'cartButton' and method 'cartClick'");
        target.cartButton = view;
        cartClickView = view;
        // Debouncing drops a rapid repeat click, so cartClick does not run twice for a double tap.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.cartClick(p0);
            }
        });
        target.cartIcon = Utils.findRequiredView(source, R.id.cart_icon, "field 'cartIcon'");
        target.cartBadge = Utils.findRequiredViewAsType(source, R.id.cart_badge, "field 'cartBadge'", TextView.class);

        view = Utils.findRequiredView(source, R.id.bookmarks, "field 'bookmarks' and method 'bookmarks'");
        target.bookmarks = view;
        bookmarksView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.bookmarks();
            }
        });

        view = Utils.findRequiredView(source, R.id.actions, "field 'actionsButton' and method 'showActions'");
        target.actionsButton = view;
        actionsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.showActions(p0);
            }
        });

        // The search view gets a listener but no field in the fragment.
        view = Utils.findRequiredView(source, R.id.search, "method 'search'");
        searchView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.search();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        ModuloCataloghiFragment target = this.target;
        // Clearing target first makes any later unbind() call throw.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.listWrapper = null;
        target.list = null;
        target.listTitle = null;
        target.listEmptyWrapper = null;
        target.listEmpty = null;
        target.listEmptyIcon = null;
        target.listEmptyLabel = null;
        target.cartButton = null;
        target.cartIcon = null;
        target.cartBadge = null;
        target.bookmarks = null;
        target.actionsButton = null;

        // Listeners are removed because they hold a reference to the fragment, which would
        // otherwise stay reachable through these views.
        cartClickView.setOnClickListener(null);
        cartClickView = null;
        bookmarksView.setOnClickListener(null);
        bookmarksView = null;
        actionsView.setOnClickListener(null);
        actionsView = null;
        searchView.setOnClickListener(null);
        searchView = null;
    }
}
