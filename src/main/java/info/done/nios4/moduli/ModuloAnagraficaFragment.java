/*
 * Shows the records of one table in a fragment. The screen has a searchable list with optional
 * sticky sections and an index bar, an agenda variant, and gallery and catalog variants with a
 * cart. It also has a tree filter drawer and up to three summary totals read from the module's
 * JSON parameters. onCreateView turns the module's formtype into mode flags, then builds the
 * adapter and the list. load() clears state, opens the database, picks the table, loads tree, data
 * and totals, and closes the database only if it opened it. Search, tree-node taps and cart events
 * refresh data or badges through the same adapter.
 */
package info.done.nios4.moduli;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import icepick.Icepick;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.menu.NiosMenu;
import info.done.nios4.moduli.cart.Cart;
import info.done.nios4.moduli.cart.CartManager;
import info.done.nios4.moduli.cart.CartModuloInfo;
import info.done.nios4.moduli.cart.CartUtils;
import info.done.nios4.moduli.cataloghi.CatalogoActivity;
import info.done.nios4.moduli.common.DataListAdapter;
import info.done.nios4.moduli.common.DataListAgendaAdapter;
import info.done.nios4.moduli.common.ModuloAlberoManager;
import info.done.nios4.moduli.common.ModuloCSVExport;
import info.done.nios4.moduli.common.ModuloFragment;
import info.done.nios4.utils.ui.RecyclerViewItemClickSupport;
import info.done.nios4.utils.ui.SearchView;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeAlberoProvider;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeTable;
import info.done.syncone.SynconeTranslations;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * One fragment class serves list, agenda, map, gallery and catalog modules, switching behavior on
 * the mode flags set in onCreateView rather than through subclasses (except the column variant
 * checked in load()).
 */
public class ModuloAnagraficaFragment extends ModuloFragment implements SearchView.OnSearchListener, RecyclerViewItemClickSupport.OnItemClickListener, ModuloAlberoManager.Listener {

    @BindView(R.id.content) View content;

    @BindView(R.id.totali_wrapper) View totaliWrapperView;
    @BindView(R.id.totale_t) View totaleTView;
    @BindView(R.id.totale_t_title) TextView totaleTTitleView;
    @BindView(R.id.totale_t_value) TextView totaleTValueView;
    @BindView(R.id.totale_p) View totalePView;
    @BindView(R.id.totale_p_title) TextView totalePTitleView;
    @BindView(R.id.totale_p_value) TextView totalePValueView;
    @BindView(R.id.totale_n) View totaleNView;
    @BindView(R.id.totale_n_title) TextView totaleNTitleView;
    @BindView(R.id.totale_n_value) TextView totaleNValueView;

    @BindView(R.id.list) IndexFastScrollRecyclerView list;
    @BindView(R.id.list_empty) View listEmpty;
    @BindView(R.id.list_empty_wrapper) View listEmptyWrapper;
    @BindView(R.id.list_empty_icon) ImageView listEmptyIcon;
    @BindView(R.id.list_empty_label) TextView listEmptyLabel;
    @BindView(R.id.search) SearchView search;

    @BindView(R.id.cart) View cartButton;
    @BindView(R.id.cart_badge) TextView cartBadge;
    @BindView(R.id.cart_icon) View cartIcon;
    @BindView(R.id.new_insertion) View newInsertionButton;
    @BindView(R.id.actions) View actionsButton;
    @BindView(R.id.archives) View archivesButton;

    @BindView(R.id.as_list) View asListButton;
    @BindView(R.id.as_calendar) View asCalendarButton;
    @BindView(R.id.as_map) View asMapButton;
    @BindView(R.id.as_gallery) View asGalleryButton;

    private Unbinder unbinder;
    /**
     * Starts as a database-less CartModuloInfo, is replaced by one built with the open database in
     * load() for gallery and catalog modes, and is reset to the database-less form by clear().
     */
    protected CartModuloInfo cartInfo = null;

    protected DataListAdapter adapter;
    /**
     * Each total stays null when its parameters are missing, invalid or not visible to the user,
     * and a null total hides its row.
     */
    private TotaleRiepilogativo totaleT = null;
    private TotaleRiepilogativo totaleP = null;
    private TotaleRiepilogativo totaleN = null;
    /**
     * Computed in load() from the table's edit permission and its rdev parameter; it also decides
     * whether the empty placeholder acts as a new-insertion button.
     */
    private boolean newInsertionAllowed = false;

    private boolean isAgenda = false;
    private boolean isMap = false;
    private boolean isGallery = false;
    private boolean isCataloghi = false;
    /**
     * Set after the first agenda load so later reloads keep the user's scroll position instead of
     * jumping back to today.
     */
    boolean scrolledToToday = false;

    private ModuloAlberoManager alberoManager;
    /**
     * Carries the selected tree node across a reload: clear() stores it, load() reselects it after
     * rebuilding the tree, then sets it back to null.
     */
    private String restoreAlberoSelectedNodeGGUID = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the save call in onSaveInstanceState, so fields kept by Icepick survive
        // recreation of the fragment.
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_modulo_anagrafica, container, false);
        // Binds every @BindView field to the inflated layout; the returned Unbinder is released in
        // onDestroyView.
        unbinder = ButterKnife.bind(this, view);

        // formtype: 3 = agenda, 5 = mappa, 6 = galleria, 10 = cataloghi
        isAgenda = moduloInfo != null && moduloInfo.getAsInteger("formtype") == 3;
        isMap = moduloInfo != null && moduloInfo.getAsInteger("formtype") == 5;
        isGallery = moduloInfo != null && moduloInfo.getAsInteger("formtype") == 6;
        isCataloghi = moduloInfo != null && moduloInfo.getAsInteger("formtype") == 10;

        cartInfo = new CartModuloInfo(null, moduloInfo); // cartInfo  lo inizializzo sempre anche se in alcuni casi non serve

        // Created before the adapter and list, because clear(), the first thing load() does, reads
        // and clears this tree manager.
        alberoManager = new ModuloAlberoManager(view, content, this);

        // The adapter must exist before setupList, which attaches the header decoration and a data
        // observer to it.
        adapter = setupAdapter(inflater);
        list.setAdapter(adapter);

        // The cart button starts hidden and load() shows it only for gallery or catalog modes that
        // have a cart, while the badge is shown up front in those two modes.
        ViewUtils.setVisibility(cartButton, false);
        ViewUtils.setVisibility(cartBadge, isGallery || isCataloghi);

        setModeButtonsVisibility();
        setupList();

        // Routes taps on list rows to onItemClicked.
        RecyclerViewItemClickSupport.addTo(list).setOnItemClickListener(this);

        // With search-while-typing, each keystroke calls search(), which reloads the data and the
        // query-dependent totals.
        search.setSearchWhileTyping(true);
        search.setOnSearchListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        updateCart();
    }

    @NonNull
    public DataListAdapter setupAdapter(LayoutInflater inflater) {
        // Per-item cart controls are requested only outside cataloghi, and load() adjusts them
        // once a real cart is known.
        boolean hasCart = cartInfo != null && cartInfo.hasCart();
        // Agenda modules get the agenda adapter, which load() later casts to find today's
        // position; every other mode uses the plain list adapter.
        return (isAgenda
                ? new DataListAgendaAdapter(inflater, moduloInfo)
                : new DataListAdapter(inflater, moduloInfo, !isCataloghi && hasCart)
        );
    }

    public void setupList() {
        FragmentActivity activity = requireActivity();
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setIndexBarVisibility(false);
        // The index bar takes colors as #RRGGBB strings; masking with 0xFFFFFF drops the alpha
        // byte, so a resolved color of 0xFF333333 becomes "#333333".
        list.setIndexBarTextColor(String.format("#%06X", 0xFFFFFF & ResourcesCompat.getColor(getResources(), R.color.text_light, activity.getTheme())));
        list.setIndexBarColor(String.format("#%06X", 0xFFFFFF & ResourcesCompat.getColor(getResources(), R.color.background, activity.getTheme())));
        list.setIndexBarTransparentValue(0.75f);
        list.setIndexBarCornerRadius(getResources().getDimensionPixelSize(R.dimen.list_index_border_radius));
        list.setIndexbarMargin(getResources().getDimensionPixelSize(R.dimen.list_index_margin));
        list.setIndexbarWidth(getResources().getDimensionPixelSize(R.dimen.list_index_bar_width));

        // Sticky headers come from the adapter's sections; the observer below invalidates them on
        // each full data change so stale headers are not drawn.
        StickyRecyclerHeadersDecoration headersDecoration = new StickyRecyclerHeadersDecoration(adapter);
        list.addItemDecoration(headersDecoration);

        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecoration.invalidateHeaders();
                // Only onChanged is overridden, so only whole-set notifications such as
                // notifyDataSetChanged refresh the headers and the empty placeholder.
                updateListEmptyVisibility();
            }
        });

        DividerItemDecoration dividerDecoration = new DividerItemDecoration(activity, RecyclerView.VERTICAL);
        dividerDecoration.setDrawable(ContextCompat.getDrawable(activity, R.drawable.list_divider));
        list.addItemDecoration(dividerDecoration);
    }

    /** The column and gallery screens: cells of the column width, as many in a row as fit. */
    protected void setupGridList() {
        // The column count is screen width divided by cell width, never below 1: a 1080 px screen
        // with 300 px cells gives 3 columns by integer division. The inner Math.max guards against
        // a zero cell width.
        int cellWidth = getResources().getDimensionPixelSize(R.dimen.data_colonne_item_size_s_width);
        int span = Math.max(1, getResources().getDisplayMetrics().widthPixels / Math.max(1, cellWidth));
        list.setLayoutManager(new GridLayoutManager(requireActivity(), span));
        list.setIndexBarVisibility(false);
        // In grid mode the observer refreshes only the empty placeholder, since no sticky header
        // decoration is added here.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateListEmptyVisibility();
            }
        });
    }

    public void setModeButtonsVisibility() {
        // The list button is always hidden on this screen; each other mode button appears only in
        // its own mode, and the gallery button also appears in catalog mode.
        ViewUtils.setVisibility(asListButton, false);
        ViewUtils.setVisibility(asCalendarButton, isAgenda);
        ViewUtils.setVisibility(asMapButton, isMap);
        ViewUtils.setVisibility(asGalleryButton, isGallery || isCataloghi);
    }

    @Override
    public void load() {
        // clear() runs before any check, so the screen is emptied even when there is no context or
        // database.
        clear();

        if (getContext() == null)
            return;

        Syncone syncone = DatabaseManager.getCurrentSyncone(getContext());
        if (syncone == null) return;

        // openDatabase reports whether this call opened the database; each exit path below closes
        // it only in that case.
        boolean autoCloseDb = syncone.openDatabase();

        ContentValues tableInfo;
        if (!isCataloghi) {
            tableInfo = this.tableInfo;
        } else {
            // Per i cataloghi si usa la tabella dei cataloghi
            tableInfo = Syncone.getFirst(syncone.modelForTable("so_tables", null, null, "tablename = ? COLLATE NOCASE", new String[]{"editorcat_catalogs"}));
        }

        // Without table info the tree, data and totals steps are skipped, but the buttons,
        // placeholder and actions below still refresh.
        if (tableInfo != null) {
            if (this.moduloInfo != null && ModuloAnagraficaColonneFragment.isColonne(this.moduloInfo) != (this instanceof ModuloAnagraficaColonneFragment)) {
                // Un modulo che dovrebbe contenere varie colonne è finito nella vecchia interfaccia del modulo. Prendiamo le misure adeguate ricreando il fragment corretto.
                reload();
                // The early return after reload() must still close the database if this call
                // opened it.
                if (autoCloseDb) {
                    syncone.closeDatabase();
                }
                return;
            }

            if (moduloInfo != null) {
                // The tree is rebuilt from the database, and the node saved by clear() is
                // reselected once the tree exists.
                alberoManager.load(syncone, moduloInfo);
                if (restoreAlberoSelectedNodeGGUID != null) {
                    alberoManager.setSelectedNodeFromGGUID(restoreAlberoSelectedNodeGGUID);
                }
            }

            adapter.setModulo(moduloInfo);

            // Passes the table together with the superclass's eli and arc values, which the
            // placeholder logic also checks.
            adapter.loadTable(syncone, tableInfo, eli, arc);

            if (isCataloghi) {
                // Catalog rows are kept when gguidsection contains this module's GGUID and the
                // displayable bitmask shares a bit with the user's permission. With permission 4,
                // a row with displayable 6 stays (6 & 4 = 4) and one with displayable 3 is
                // dropped.
                adapter.setCustomDataFilter("gguidsection LIKE ? AND (displayable & ? != 0)", new String[]{"%" + getModuloGGUID() + "%", String.valueOf(syncone.getUserPermission())});
            } else {
                // The filter is reset explicitly because the same adapter instance is reused
                // across loads.
                adapter.setCustomDataFilter(null, null);
            }

            ViewUtils.setVisibility(search, adapter.isDataSearchable());

            // A leftover query is cleared when the search box is hidden, since loadData below
            // still receives search.getQuery().
            if (!adapter.isDataSearchable() && !StringUtils.isEmpty(search.getQuery())) {
                search.setQuery("");
            }

            // The native scrollbar is turned off when the data has sections, because the index bar
            // shown later takes its place.
            list.setVerticalScrollBarEnabled(!adapter.hasSections());

            if (moduloInfo != null && !isCataloghi) {
                try {
                    // Each total reads its own title, field and SQL keys plus the shared TOTDATA
                    // key from the module's param JSON. A parse failure is logged and leaves all
                    // three totals null, as clear() set them.
                    JSONObject paramsJson = new JSONObject(moduloInfo.getAsString("param"));
                    totaleT = loadTotaleRiepilogativo(syncone, paramsJson, "TEXTTOT", "FIELDT", "TOTDATA", "FSQL");
                    totaleP = loadTotaleRiepilogativo(syncone, paramsJson, "TEXTP", "FIELDP", "TOTDATA", "FSQLP");
                    totaleN = loadTotaleRiepilogativo(syncone, paramsJson, "TEXTN", "FIELDN", "TOTDATA", "FSQLN");

                    ViewUtils.setVisibility(totaleTView, totaleT != null);
                    ViewUtils.setVisibility(totalePView, totaleP != null);
                    ViewUtils.setVisibility(totaleNView, totaleN != null);
                } catch (JSONException e) {
                    Timber.w(e);
                }
            }

            // The wrapper is visible if at least one total survived validation, including in
            // catalog mode where all three stay null.
            ViewUtils.setVisibility(totaliWrapperView, totaleT != null || totaleP != null || totaleN != null);

            // Data is loaded after the module, table and filters are set, and before the totals,
            // which the adapter computes over the same table.
            adapter.loadData(syncone, search.getQuery());

            // Passing false recomputes total T as well; search() passes true and refreshes only P
            // and N.
            updateTotaliRiepilogativi(false);

            list.setIndexBarVisibility(adapter.hasSections());

            if (isAgenda && !scrolledToToday) {
                // getDatePosition returns -1 when today is not in the list, in which case no
                // scroll happens; the flag is set either way, so this runs once.
                int datePosition = ((DataListAgendaAdapter)adapter).getDatePosition(new Date());
                Timber.i("Today is at position %d in the list", datePosition);
                if (datePosition > -1) {
                    list.scrollToPosition(datePosition);
                }
                scrolledToToday = true;
            }

            if ((isGallery || isCataloghi) && moduloInfo != null) {
                // Rebuilt with the open database so hasCart reflects the real cart. Per-item cart
                // controls are then forced off for catalogs, or matched to hasCart for galleries,
                // resetting the adapter only when the value changes.
                cartInfo = new CartModuloInfo(syncone, moduloInfo);

                if (isCataloghi) {
                    adapter.setCartVisibility(false);
                } else if (adapter.getCartVisibility() != cartInfo.hasCart()){
                    adapter.setCartVisibility(cartInfo.hasCart());
                }
            }
        }

        // Reset on every load, so a missing table or catalog mode leaves new insertion disabled.
        newInsertionAllowed = false;

        if (!isCataloghi && this.tableInfo != null) {
            SynconeTable tableSyncone = new SynconeTable(this.tableInfo);
            // Insertion needs edit permission on the table and no truthy rdev entry in its
            // parameters.
            newInsertionAllowed = !isCataloghi
                    && syncone.isUserAllowed(tableSyncone.getPermessiEditazione())
                    && !SynconeJSONUtils.optTruthy(tableSyncone.getParametriOrEmpty(), "rdev");
        }
        ViewUtils.setVisibility(newInsertionButton, newInsertionAllowed());
        // Archives are offered outside catalog mode when the database has archives or a trash bin.
        ViewUtils.setVisibility(archivesButton, !isCataloghi && (syncone.hasArchivi() || syncone.hasCestino()));
        ViewUtils.setVisibility(cartButton, (isGallery || isCataloghi) && cartInfo != null && cartInfo.hasCart());

        updateListEmptyVisibility();

        refreshScriptsAzioneProgrammaUI();

        if (autoCloseDb) {
            syncone.closeDatabase();
        }

        restoreAlberoSelectedNodeGGUID = null;
    }

    @Override
    public void onAlberoNodoSelected(String field, SynconeAlberoProvider.Node node) {
        // Reloads data with the node's filter and the current query; it does not open the database
        // itself or recompute the totals.
        Syncone syncone = DatabaseManager.getCurrentSyncone(requireContext());
        if (syncone != null) {
            if (adapter != null) {
                adapter.setAlberoFilter(field, node);
                adapter.loadData(syncone, search.getQuery());
            }
        }
    }

    /**
     * Returns null, which hides that total's row, when the value field is blank, missing from
     * so_fields, or not viewable with the user's permission.
     */
    private TotaleRiepilogativo loadTotaleRiepilogativo(Syncone syncone, JSONObject paramsJson, String keyTitolo, String keyNomeCampo, String keyCampoData, String keyCampoFiltro) {
        TotaleRiepilogativo result = new TotaleRiepilogativo(syncone, tableName, paramsJson, keyTitolo, keyNomeCampo, keyCampoData, keyCampoFiltro);
        if (result.isValid() && syncone.isUserAllowed(result.getCampoValore().getPermessiVisualizzazione())) {
            return result;
        } else {
            return null;
        }
    }

    @Override
    public void search(String query) {
        // isAdded guards against search callbacks arriving while the fragment is detached, when
        // requireActivity would throw.
        if (isAdded()) {
            Syncone syncone = DatabaseManager.getCurrentSyncone(requireActivity());
            if (syncone != null) {
                boolean autoCloseDb = syncone.openDatabase();

                adapter.loadData(syncone, query);
                // Passing true skips total T, which ignores the query, and updates P and N for the
                // new query.
                updateTotaliRiepilogativi(true);

                if (autoCloseDb) {
                    syncone.closeDatabase();
                }
            }

            // Rechecked because an empty list with a blank query shows the placeholder, while an
            // empty search result does not.
            updateListEmptyVisibility();
        }
    }

    @Override
    public void onItemClicked(@NonNull RecyclerView parent, int position, @NonNull View view) {
        // A null item for the tapped position is ignored.
        ContentValues item = adapter.getDataItem(position);
        if (item != null) {
            final String gguid = item.getAsString("gguid");

            Timber.i("Clicked item %s in table %s", gguid, this.tableName);

            // Catalog rows open the catalog screen scoped to this module's GGUID; all other rows
            // open the detail screen for editing the record.
            if (isCataloghi) {
                CatalogoActivity.startActivity(requireContext(), gguid, getModuloGGUID());

            } else {
                DettaglioActivity.startActivityForEditing(requireActivity(), this.tableName, gguid);
            }
        }
    }

    private void updateTotaliRiepilogativi(boolean isSearchFilter) {
        if (isAdded()) {
            Context context = requireContext();
            Syncone syncone = DatabaseManager.getCurrentSyncone(context);
            if (syncone != null) {
                boolean autoCloseDb = syncone.openDatabase();

                // Total T passes a null query and is skipped on search refreshes, so it always
                // reflects the unsearched data; P and N follow the current query.
                if (totaleT != null && !isSearchFilter) {
                    double totaleFiltro = adapter.getTotaleRiepilogativo(syncone, totaleT.campoValore, totaleT.campoData, null, totaleT.sql);
                    totaleTTitleView.setText(totaleT.titolo);
                    totaleTValueView.setText(totaleT.formatValore(context, totaleFiltro));
                }

                if (totaleP != null) {
                    double totaleFiltro = adapter.getTotaleRiepilogativo(syncone, totaleP.campoValore, totaleP.campoData, search.getQuery(), totaleP.sql);
                    totalePTitleView.setText(totaleP.titolo);
                    totalePValueView.setText(totaleP.formatValore(context, totaleFiltro));
                }

                if (totaleN != null) {
                    double totaleFiltro = adapter.getTotaleRiepilogativo(syncone, totaleN.campoValore, totaleN.campoData, search.getQuery(), totaleN.sql);
                    totaleNTitleView.setText(totaleN.titolo);
                    totaleNValueView.setText(totaleN.formatValore(context, totaleFiltro));
                }

                if (autoCloseDb) {
                    syncone.closeDatabase();
                }
            }
        }
    }

    protected void updateListEmptyVisibility() {
        boolean isEmptyWithoutLoader = adapter.getItemCount() == 0;
        // The placeholder needs both an empty list and a blank query. An empty result for a typed
        // query keeps the totals bar visible if any total exists.
        boolean isEmpty = isEmptyWithoutLoader && StringUtils.isBlank(search.getQuery());
        ViewUtils.setVisibility(listEmptyWrapper, isEmpty);
        ViewUtils.setVisibility(totaliWrapperView, !isEmpty && (totaleT != null || totaleP != null || totaleN != null));
        // The placeholder becomes a clickable new-insertion prompt only when insertion is allowed,
        // eli is false, arc is 0 and no tree filter is active; otherwise it shows a disabled empty
        // label.
        if (newInsertionAllowed && !eli && arc == 0 && !adapter.hasAlberoFilter()) {
            SynconeTable tableSyncone = null;
            if (getTableInfo() != null) {
                tableSyncone = new SynconeTable(getTableInfo());
            }
            // Uses the table's translated new-item label when table info exists, otherwise the
            // generic new-insertion string.
            String newItemLabel = tableSyncone != null ? SynconeTranslations.get().map(getContext(), tableSyncone.getEtichettaNuovo()) : getString(R.string.NEW_INSERTION);
            listEmptyLabel.setText(newItemLabel);
            listEmptyIcon.setVisibility(View.VISIBLE);
            listEmptyIcon.setImageResource(R.drawable.add_300);
            listEmpty.setEnabled(true);
            listEmpty.setOnClickListener(v -> newInsertion());

        } else {
            listEmptyLabel.setText(R.string.EDITING_FIELD_EMPTY);
            listEmptyIcon.setVisibility(View.GONE);
            listEmpty.setEnabled(false);
            listEmpty.setOnClickListener(null);
        }
    }

    public void updateCart() {
        // Only gallery and catalog modes track a cart; this fetches the current cart and updates
        // the badge without animation, as on onStart.
        if ((isGallery || isCataloghi) && moduloInfo != null) {
            Syncone syncone = DatabaseManager.getCurrentSyncone(requireContext());
            if (syncone != null) {
                updateCart(CartManager.get().getCart(syncone, moduloInfo), false);
            }
        }
    }

    public void updateCart(Cart cart, boolean animate) {
        if (isGallery || isCataloghi) {
            // Per-item cart controls show cart contents, so the list is redrawn only when they are
            // visible; the badge is updated in either case.
            if (adapter.getCartVisibility()) {
                adapter.notifyDataSetChanged();
            }
            CartUtils.cartIconUpdateBadge(getContext(), cart, cartIcon, cartBadge, animate);
        }
    }

    /**
     * Delivered on the main thread so the views can be updated directly; these live changes
     * animate the badge.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCartUpdated(CartManager.CartUpdated event) {
        updateCart(event.getCart(), true);
    }

    @OnClick(R.id.cart)
    void cartClick() {
        // Passes the cartInfo from the latest load, which knows whether a cart exists, along with
        // the module and table.
        CartUtils.cartIconClick(getActivity(), cartInfo, moduloInfo, tableName);
    }

    @Override
    public boolean newInsertionAllowed() {
        return newInsertionAllowed;
    }

    @OnClick(R.id.new_insertion)
    @Override
    public void newInsertion() {
        // Overridden only so the new_insertion button click reaches the superclass's insertion
        // logic.
        super.newInsertion();
    }

    @Override
    public boolean hasExportCsv() {
        // CSV export is offered only in modes that are neither gallery nor catalog, and it also
        // makes the actions button visible.
        return !isGallery && !isCataloghi;
    }

    @Override
    public boolean hasSvuotaCestino() {
        return !isCataloghi;
    }

    @OnClick(R.id.as_list)
    void asList() {
        reloadAsList(true);
    }

    @OnClick({R.id.as_calendar, R.id.as_map, R.id.as_gallery})
    void asMode() {
        reloadAsList(false);
    }

    @OnClick(R.id.actions)
    void showActions(View anchorView) {
        NiosMenu menu = NiosMenu.create();

        Activity activity = requireActivity();

        if (hasExportCsv()) {
            // The export combines every field the user may view (displayable bitmask against
            // permission) with the adapter's rows in full columns for the current query. The title
            // falls back to the table name when blank.
            buildExportCsvMenuItem(menu, (which, menuItem) -> {
                    Syncone syncone = DatabaseManager.getCurrentSyncone(activity);
                    if (syncone != null) {
                        List<ContentValues> allFields = syncone.modelForTable("so_fields", null, null, "tablename = ? COLLATE NOCASE AND displayable & ? != 0", new String[]{tableName, String.valueOf(syncone.getUserPermission())});
                        List<ContentValues> csvData = adapter.getDataWithAllColumns(syncone, search.getQuery());
                        ModuloCSVExport.export(requireActivity(), csvData, allFields, StringUtils.defaultIfBlank(getTitle(), tableName), true, null, true);
                    }
            });
        }

        buildScriptsAzioneProgrammaMenuItem(menu);
        // The trash-emptying entry is added outside catalog mode, matching hasSvuotaCestino.
        if (hasSvuotaCestino()) {
            buildSvuotaCestinoMenuItem(menu);
        }

        menu.showAsPopup(requireContext(), anchorView, 250, true);
    }

    @OnClick(R.id.archives)
    void showArchives(View anchorView) {
        // Catalog mode opens the archives menu with false as the flag.
        showArchivesMenu(anchorView, !isCataloghi);
    }

    @Override
    public void refreshScriptsAzioneProgrammaUI() {
        // The actions button is shown when at least one of its menu entries could be built.
        ViewUtils.setVisibility(actionsButton, hasExportCsv() || hasScriptsAzione() || hasSvuotaCestino());
    }

    @Override
    public void clear() {
        // The selected node is saved before the tree is cleared, so the next load can reselect it.
        restoreAlberoSelectedNodeGGUID = alberoManager.getSelectedNodeGGUID();
        alberoManager.clear();

        adapter.clearData();
        totaleT = null;
        totaleP = null;
        totaleN = null;
        ViewUtils.setVisibility(totaliWrapperView, false);
        // After clearData the adapter is re-queried for sections, which normally hides the index
        // bar until data returns.
        list.setIndexBarVisibility(adapter.hasSections());
        updateListEmptyVisibility();

        // Drops any cart built with a database in the previous load.
        cartInfo = new CartModuloInfo(null, moduloInfo);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the ButterKnife bindings once the view is gone; the bound fields must not be
        // used after this.
        unbinder.unbind();
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open tree drawer and consumes the press; only otherwise does the
        // superclass handle it.
        if (alberoManager.closeDrawer()) return true;

        return super.onBackPressed();
    }

    /**
     * One summary figure: a title, a value field and a date field for the adapter's aggregate
     * query, optional SQL, and the value field's model used for formatting and permission checks.
     */
    private static class TotaleRiepilogativo {
        private String titolo;
        private String campoValore;
        private String campoData;
        private String sql;
        private final SynconeCampo campoValoreSyncone;

        public TotaleRiepilogativo(Syncone syncone, String tableName, JSONObject paramsJson, String keyTitolo, String keyNomeCampo, String keyCampoData, String keyCampoFiltro) {
            // optString yields an empty string for missing keys, so an absent field key gives a
            // blank campoValore and makes isValid false.
            this(syncone, tableName, paramsJson.optString(keyTitolo), paramsJson.optString(keyNomeCampo), paramsJson.optString(keyCampoData), paramsJson.optString(keyCampoFiltro));
        }

        public TotaleRiepilogativo(Syncone syncone, String tableName, String titolo, String campoValore, String campoData, String sql) {
            this.titolo = titolo;
            // Both field names go through Operazionale.nomeCampoInChiaveEspressione; the converted
            // name is used for the so_fields lookup and later for the adapter's total query.
            this.campoValore = Operazionale.nomeCampoInChiaveEspressione(campoValore);
            this.campoData = Operazionale.nomeCampoInChiaveEspressione(campoData);
            this.sql = sql;

            ContentValues campoValoreModello = Syncone.getFirst(syncone.modelForTable("so_fields", null, null, "tablename = ? COLLATE NOCASE AND fieldname = ? COLLATE NOCASE", new String[]{tableName, this.campoValore}));
            // The field model comes from so_fields matched case-insensitively on table and field
            // name, and stays null when the field is not defined.
            campoValoreSyncone = campoValoreModello != null ? new SynconeCampo(campoValoreModello, null, null, null) : null;
        }

        public boolean isValid() {
            // Both checks are needed: a blank name can't be totalled, and a missing model leaves
            // nothing to format with or check permissions against.
            return campoValoreSyncone != null && StringUtils.isNotBlank(campoValore);
        }

        public String formatValore(Context context, Object valore) {
            // Must only be called on valid instances because it dereferences the field model;
            // loadTotaleRiepilogativo discards invalid ones before use.
            return SynconeCampoView.valueDescriptionForTipoCampo(context, campoValoreSyncone.getTipoCampo(), valore, campoValoreSyncone.getJsonParametri(), campoValoreSyncone.getJsonStile());
        }

        public SynconeCampo getCampoValore() {
            return campoValoreSyncone;
        }
    }
}
