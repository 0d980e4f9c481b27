/*
 * Shows a module's catalogs as a sliding carousel of cover images, with a title that fades in for
 * the centered catalog, an empty panel, and buttons for cart, bookmarks, search and script
 * actions. onCreateView binds the views and sets up the carousel. load() reads the list layout and
 * the visible catalogs from the current Syncone database into the shared cataloghi list, then
 * refreshes the adapter, empty panel, title and buttons. clear() resets that state. The adapter
 * reads cataloghi and listLayout directly, so both are set before notifyDataSetChanged.
 */
package info.done.nios4.moduli;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import icepick.Icepick;
import icepick.State;

import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.menu.NiosMenu;
import info.done.nios4.moduli.cart.CartManager;
import info.done.nios4.moduli.cart.CartModuloInfo;
import info.done.nios4.moduli.cart.CartUtils;
import info.done.nios4.moduli.cataloghi.CatalogoActivity;
import info.done.nios4.moduli.cataloghi.CatalogoBookmarksActivity;
import info.done.nios4.moduli.cataloghi.CatalogoSearchActivity;
import info.done.nios4.moduli.cataloghi.utils.CatalogoUtils;
import info.done.nios4.moduli.common.DataListItem;
import info.done.nios4.moduli.common.ModuloFragment;
import info.done.nios4.utils.ui.RecyclerViewItemClickSupport;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeEvents;
import info.done.syncone.SynconeFileManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuloCataloghiFragment extends ModuloFragment implements RecyclerViewItemClickSupport.OnItemClickListener,
        DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder> {

    private Unbinder unbinder;

    @Nullable
    @BindView(R.id.list_wrapper)
    View listWrapper;
    @Nullable
    @BindView(R.id.list)
    DiscreteScrollView list;
    private CataloghiScrollAdapter listAdapter;
    @Nullable
    @BindView(R.id.list_title)
    TextView listTitle;
    /**
     * True after the title has faded in; showListTitle checks it so a fade is not started twice in
     * the same direction.
     */
    @State
    boolean listTitleVisible;

    @Nullable
    @BindView(R.id.list_empty_wrapper)
    View listEmptyWrapper;
    @Nullable
    @BindView(R.id.list_empty)
    View listEmpty;
    @Nullable
    @BindView(R.id.list_empty_icon)
    ImageView listEmptyIcon;
    @Nullable
    @BindView(R.id.list_empty_label)
    TextView listEmptyLabel;

    @Nullable
    @BindView(R.id.cart)
    View cartButton;
    @Nullable
    @BindView(R.id.cart_icon)
    View cartIcon;
    @Nullable
    @BindView(R.id.cart_badge)
    TextView cartBadge;

    @Nullable
    @BindView(R.id.bookmarks)
    View bookmarks;

    @Nullable
    @BindView(R.id.actions)
    View actionsButton;

    protected Database database;

    /**
     * Catalog rows in adapter order; load() and clear() empty and refill this same list object
     * rather than replacing it.
     */
    private final List<ContentValues> cataloghi = new ArrayList<>();

    /**
     * The list_layout object from the catalogs table's param JSON, passed to every DataListItem;
     * null when absent, when the JSON does not parse, or after clear().
     */
    @Nullable
    private JSONObject listLayout = null;

    /**
     * Rebuilt without a Syncone in onCreateView and clear(), and with one in load() when
     * moduloInfo is set; hasCart() on it decides whether the cart button shows.
     */
    @Nullable
    protected CartModuloInfo cartInfo = null;

    /**
     * Set only when a database is current; while null, the adapter leaves every image blank.
     */
    @Nullable
    protected SynconeFileManager fileManager = null;

    @Override
    public boolean hasExportCsv() {
        return false;
    }

    @Override
    public boolean newInsertionAllowed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads listTitleVisible back from the saved bundle; onCreateView later resets it to false
        // when the view is built.
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_modulo_cataloghi, container, false);
        unbinder = ButterKnife.bind(this, view);

        database = DatabaseManager.getCurrentDatabase(inflater.getContext());
        // The file manager is tied to the database, so it stays null when no database is current.
        if (database != null) {
            fileManager = SynconeFileManager.get(inflater.getContext(), database);
        }

        listAdapter = new CataloghiScrollAdapter();
        list.setAdapter(listAdapter);

        // The centered item is drawn at full size and items shrink toward 70 percent as they move
        // away from the center.
        list.setItemTransformer(new ScaleTransformer.Builder()
                .setMaxScale(1f)
                .setMinScale(0.7f)
                .build());
        // Flings may slide the carousel past items using 1500 as the library's fling threshold;
        // two off-screen items are kept laid out.
        list.setSlideOnFling(true);
        list.setSlideOnFlingThreshold(1500);
        list.setOffscreenItems(2);
        list.setOverScrollEnabled(false);
        // Every change of the settled item calls onCurrentItemChanged, which brings the title back
        // for the new catalog.
        list.addOnItemChangedListener(this);

        // Hide the title while the user drags the list
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    showListTitle(null);
                }
            }
        });

        RecyclerViewItemClickSupport.addTo(list).setOnItemClickListener(this);

        // The title starts transparent and flagged hidden, matching each other, so the next
        // showListTitle with a catalog fades it in.
        listTitle.setAlpha(0);
        listTitleVisible = false;

        // Until load() runs there is no database-backed cart info, so the cart button stays
        // hidden.
        cartInfo = new CartModuloInfo(null, moduloInfo);
        ViewUtils.setVisibility(cartButton, false);
        ViewUtils.setVisibility(cartBadge, true);

        // cataloghi is still empty at this point, so the empty panel shows and the list wrapper is
        // hidden.
        updateListEmptyVisibility();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the badge each time the fragment starts, since the cart may have changed while
        // it was stopped.
        updateCart();
    }

    @Override
    public void load() {
        // clear() runs first so an early return with no current Syncone leaves an empty,
        // consistent screen.
        clear();
        Syncone syncone = DatabaseManager.getCurrentSyncone(requireContext());
        if (syncone == null) {
            return;
        }

        // The returned flag decides whether closeDatabase runs at the end of load().
        boolean closeDb = syncone.openDatabase();

        listLayout = null;
        // Finds the so_tables row named editorcat_catalogs, matched case-insensitively. A blank or
        // null param becomes "{}", for which optJSONObject returns null, so listLayout stays null.
        ContentValues tableInfo = Syncone.getFirst(
                syncone.modelForTable("so_tables", null, null, "tablename = ? COLLATE NOCASE", new String[]{"editorcat_catalogs"}));
        if (tableInfo != null) {
            // Invalid JSON is swallowed and listLayout keeps the null set above.
            try {
                JSONObject param = new JSONObject(StringUtils.defaultIfBlank(tableInfo.getAsString("param"), "{}"));
                listLayout = param.optJSONObject("list_layout");
            } catch (JSONException e) {
                // Ignored
            }
        }

        cataloghi.clear();
        // Without a module GGUID no catalogs load and the empty panel stays visible; eli and arc
        // are passed as they stand.
        if (getModuloGGUID() != null) {
            cataloghi.addAll(CatalogoUtils.getCataloghiVisibili(syncone, getModuloGGUID(), eli, arc));
        }

        if (moduloInfo != null) {
            cartInfo = new CartModuloInfo(syncone, moduloInfo);
        }

        // When moduloInfo is null, cartInfo is still the one built by clear(), and hasCart() on it
        // decides visibility.
        ViewUtils.setVisibility(cartButton, cartInfo != null && cartInfo.hasCart());

        // These refreshes come after cataloghi and listLayout are filled because each of them
        // reads that data; the title update also needs the carousel's current item.
        listAdapter.notifyDataSetChanged();
        updateListEmptyVisibility();
        updateListTitle();
        refreshScriptsAzioneProgrammaUI();

        ViewUtils.setVisibility(bookmarks, CatalogoUtils.isBookmarksAvailable(syncone));

        if (closeDb) {
            syncone.closeDatabase();
        }
    }

    @Override
    public void onItemClicked(RecyclerView parent, int position, View v) {
        // The click position indexes cataloghi directly, so the list must match what the adapter
        // last reported.
        ContentValues catalogo = cataloghi.get(position);
        if (catalogo != null) {
            CatalogoActivity.startActivity(requireContext(), catalogo.getAsString("gguid"), getModuloGGUID());
        }
    }

    @Override
    public void onCurrentItemChanged(@Nullable RecyclerView.ViewHolder viewHolder, int index) {
        // index is the newly centered position; its catalog's name becomes the title.
        ContentValues catalogo = cataloghi.get(index);
        if (catalogo != null) {
            showListTitle(catalogo);
        }
    }

    /**
     * A null catalog fades the title out; a catalog fades it in only when it is hidden. A title
     * that is already visible keeps its text. After a drag hides it, the next settled item sets
     * its own name.
     */
    private void showListTitle(@Nullable ContentValues catalogo) {
        if (catalogo == null) {
            if (listTitleVisible) {
                listTitle.clearAnimation();
                listTitle.animate().alpha(0);
                listTitleVisible = false;
            }
        } else if (!listTitleVisible) {
            listTitle.clearAnimation();
            listTitle.setText(catalogo.getAsString("name"));
            listTitle.animate().alpha(1);
            listTitleVisible = true;
        }
    }

    /**
     * Shows either the empty panel or the list wrapper, never both. The empty panel always uses
     * the same label with no icon and is disabled.
     */
    protected void updateListEmptyVisibility() {
        boolean isEmpty = cataloghi.isEmpty();
        ViewUtils.setVisibility(listEmptyWrapper, isEmpty);
        ViewUtils.setVisibility(listWrapper, !isEmpty);
        listEmptyLabel.setText(R.string.EDITING_FIELD_EMPTY);
        listEmptyIcon.setVisibility(View.GONE);
        listEmpty.setEnabled(false);
    }

    /**
     * Any current index outside cataloghi makes get() throw and hides the title. For example,
     * after clear() the list has size 0, so get(0) throws.
     */
    private void updateListTitle() {
        try {
            int index = list.getCurrentItem();
            ContentValues catalogo = cataloghi.get(index);
            showListTitle(catalogo);
        } catch (IndexOutOfBoundsException e) {
            showListTitle(null);
        }
    }

    public void updateCart() {
        // Without a current Syncone the badge is left unchanged; otherwise it reads the cart
        // stored for this module's tableName.
        Syncone syncone = DatabaseManager.getCurrentSyncone(requireContext());
        if (syncone != null) {
            CartUtils.cartIconUpdateBadge(getContext(), CartManager.get().getCart(syncone, tableName), cartIcon, cartBadge, false);
        }
    }

    /**
     * Runs on the main thread and uses the cart carried by the event rather than reading it again
     * from the database.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCartUpdated(CartManager.CartUpdated event) {
        CartUtils.cartIconUpdateBadge(getContext(), event.getCart(), cartIcon, cartBadge, true);
    }

    @OnClick(R.id.cart)
    void cartClick(View v) {
        CartUtils.cartIconClick(getActivity(), cartInfo, moduloInfo, tableName);
    }

    @OnClick(R.id.bookmarks)
    void bookmarks() {
        String gguid = getModuloGGUID();
        if (gguid != null) {
            startActivity(CatalogoBookmarksActivity.buildIntentFilterModulo(getActivity(), gguid));
        } else {
            startActivity(CatalogoBookmarksActivity.buildIntentAll(getActivity(), null));
        }
    }

    @OnClick(R.id.search)
    void search() {
        String gguid = getModuloGGUID();
        if (gguid != null) {
            startActivity(CatalogoSearchActivity.buildIntentFilterModulo(getActivity(), gguid));
        } else {
            startActivity(CatalogoSearchActivity.buildIntentAll(getActivity(), null));
        }
    }

    @OnClick(R.id.actions)
    void showActions(View v) {
        // The popup holds only the script action items and is anchored to the tapped button.
        NiosMenu menu = NiosMenu.create();
        buildScriptsAzioneProgrammaMenuItem(menu);

        menu.showAsPopup(requireContext(), v, 250, true);
    }

    @Override
    public void refreshScriptsAzioneProgrammaUI() {
        // The actions button shows only when script actions exist, so its menu is never empty when
        // opened.
        ViewUtils.setVisibility(actionsButton, hasScriptsAzione());
    }

    @Override
    public boolean needReloadAfterSynconeDidUpdate(@NonNull SynconeEvents.DidUpdate event) {
        // A sync triggers a reload only when it changed the catalogs table.
        return event.didUpdateTable("editorcat_catalogs");
    }

    @Override
    public void clear() {
        cataloghi.clear();

        listLayout = null;
        cartInfo = new CartModuloInfo(null, moduloInfo);

        updateListEmptyVisibility();
        updateListTitle();

        // Bookmarks stay hidden until load() checks whether they are available.
        ViewUtils.setVisibility(bookmarks, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After unbind every bound view field is null, so methods that touch views, such as
        // updateListEmptyVisibility, must not run until the view is created again.
        unbinder.unbind();
    }

    /**
     * Reads the fragment's cataloghi and listLayout directly; its count follows cataloghi, so any
     * change to that list needs a notify call.
     */
    private class CataloghiScrollAdapter extends RecyclerView.Adapter<VH> {

        public DataListItem getItem(Context context, int index) {
            // A new DataListItem is built on every bind from the row and the current listLayout;
            // nothing is cached.
            return new DataListItem(context, "editorcat_catalogs", cataloghi.get(index), listLayout, null, null, "coverpage");
        }

        @Override
        public int getItemCount() {
            return cataloghi.size();
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cataloghi_scroll, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            Context context = holder.itemView.getContext();
            DataListItem item = getItem(context, position);

            // Holders are recycled, so the old bitmap is cleared first; otherwise a catalog with
            // no image, or one still loading, would show the previous cover.
            holder.image.setImageBitmap(null);
            if (item.hasImmagine() && fileManager != null) {
                // Loads the full image rather than a thumbnail.
                item.setImmagineUseThumb(false)
                        .loadImmagine(context, fileManager, holder.image);
            }
        }
    }

    /**
     * Holds the cover image of one carousel item, bound when the holder is created.
     */
    static class VH extends RecyclerView.ViewHolder {
        @BindView(R.id.image)
        ImageView image;

        public VH(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
