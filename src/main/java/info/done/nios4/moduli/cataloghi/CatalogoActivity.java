/*
 * Shows a catalogue of PDF pages stored in the local database and lets the user page through them
 * and tap or long-press hotspot actions drawn in an overlay. It also offers a thumbnail list in a
 * side drawer, page bookmarks, sharing of one page or the merged catalogue, and a cart. onCreate
 * reads the catalogue, its pages and each page's actions in one database session, then hands the
 * page files to the pager and creates a downloader for files not yet on the device. Pager
 * callbacks drive the overlay and the download order, and downloader callbacks drive the progress
 * display and resume waiting shares. currentPDFPage is the shared page cursor, kept across
 * recreation.
 */
package info.done.nios4.moduli.cataloghi;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Bundle;
import android.util.SizeF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Lifecycle;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.picasso.Picasso;

import icepick.Icepick;
import icepick.State;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.menu.NiosMenu;
import info.done.nios4.menu.NiosMenuItem;
import info.done.nios4.moduli.cart.CartManager;
import info.done.nios4.moduli.cart.CartModuloInfo;
import info.done.nios4.moduli.cart.CartUtils;
import info.done.nios4.moduli.cataloghi.actions.CatalogoActionView;
import info.done.nios4.moduli.cataloghi.actions.CatalogoActionsDialog;
import info.done.nios4.moduli.cataloghi.actions.CatalogoActionsOverlay;
import info.done.nios4.moduli.cataloghi.actions.CatalogoActionsPerformer;
import info.done.nios4.moduli.cataloghi.pdf.PDFPager;
import info.done.nios4.moduli.cataloghi.pdf.PDFPagerEventsListener;
import info.done.nios4.moduli.cataloghi.utils.CatalogoDownloader;
import info.done.nios4.moduli.cataloghi.utils.CatalogoMergeAndShareTask;
import info.done.nios4.moduli.cataloghi.utils.CatalogoUtils;
import info.done.nios4.reminders.ReminderNotificationReceiverActivity;
import info.done.nios4.script.Script;
import info.done.nios4.script.ScriptLibrary;
import info.done.nios4.script.ScriptUtils;
import info.done.nios4.utils.io.FileSharingUtils;
import info.done.nios4.utils.ui.AnimatorUtils;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.nios4.utils.ui.SearchView;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.nios4.welcome.LoginActivity;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeFileManager;
import info.done.syncone.SynconeJSONUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

import static info.done.nios4.moduli.cataloghi.utils.CatalogoUtils.getAzioneIcona;
import static info.done.nios4.moduli.cataloghi.utils.CatalogoUtils.getAzioneTipo;
import static info.done.nios4.moduli.cataloghi.utils.CatalogoUtils.getAzioniVisibili;
import static info.done.nios4.moduli.cataloghi.utils.CatalogoUtils.getBookmarksPagineGGUIDs;
import static info.done.nios4.moduli.cataloghi.utils.CatalogoUtils.getPaginaOrientation;
import static info.done.nios4.moduli.cataloghi.utils.CatalogoUtils.getPagineVisibili;
import static info.done.nios4.moduli.cataloghi.utils.CatalogoUtils.isAzioneCarrello;
import static info.done.nios4.moduli.cataloghi.utils.CatalogoUtils.isBookmarksAvailable;
import static info.done.nios4.moduli.cataloghi.utils.CatalogoUtils.matchPaginaWithSearchQuery;
import static info.done.nios4.moduli.cataloghi.utils.CatalogoUtils.saveBookmarks;
import static org.apache.commons.lang3.StringUtils.defaultIfBlank;

/**
 * The script-library interfaces let Lua scripts highlight areas on the visible pages and reach
 * this screen's progress overlay and fragment manager.
 */
public class CatalogoActivity extends ReminderNotificationReceiverActivity
                              implements ScriptLibrary.Program.Implementation,
                                         ScriptLibrary.PdfPage.Implementation,
                                         CatalogoDownloader.Listener,
                                         PDFPagerEventsListener, SearchView.OnSearchListener {

    /**
     * Both request codes are handled the same way in onActivityResult, by jumping to the page
     * whose GGUID comes back.
     */
    private static final int REQUEST_BOOKMARKS = 4710;
    private static final int REQUEST_SEARCH = 4711;

    @BindView(R.id.progress_bar) MaterialProgressBar progressBar;
    @BindView(R.id.drawer) DrawerLayout drawer;
    @BindView(R.id.pager_wrapper) RelativeLayout pagerWrapper;
    @BindView(R.id.pager) PDFPager pager;
    @BindView(R.id.title) TextView titleView;
    @BindView(R.id.bookmarks) View bookmarks;
    @BindView(R.id.list_search) SearchView search;
    @BindView(R.id.list) RecyclerView list;
    @BindView(R.id.cart) View cartButton;
    @BindView(R.id.cart_icon) View cartIcon;
    @BindView(R.id.cart_badge) TextView cartBadge;
    @BindView(R.id.cart_add_all) View cartAddAllButton;

    /**
     * Set only by close(), so that onBackPressed leaves the screen even while the drawer is open.
     */
    private boolean ignoreDrawerStateOnClose;

    private ContentValues catalogo = null;
    private ContentValues catalogoLongPressScript = null;
    /**
     * pagineFiles is filled in the same order as pagine, so index i names the same page in both
     * lists. After a successful onCreate, pagine is never empty.
     */
    private List<ContentValues> pagine = new ArrayList<>();
    private List<File> pagineFiles = new ArrayList<>();
    /**
     * Visible actions for each page, keyed by page GGUID. They are loaded once in onCreate and
     * read on every page change, so paging needs no database access.
     */
    private Map<String, List<ContentValues>> azioni = new HashMap<>();
    /**
     * The last dialog returned by performAction, dismissed before the next tap or long press is
     * handled.
     */
    private CatalogoActionsDialog actionsDialog;
    private CatalogoActionsOverlay actionsOverlay; // not stateful
    private boolean bookmarksAvailable = false;
    /**
     * GGUIDs of bookmarked pages, changed in memory by bookmarksToogle and written to the database
     * on every pause.
     */
    private Set<String> bookmarksPagineGGUIDs = new HashSet<>();

    /**
     * Restored from the saved state in onCreate(); a matching "pagina_gguid" extra sets it only
     * on the first creation.
     */
    @State int currentPDFPage; // zero-based

    private SynconeFileManager fileManager = null;

    private CatalogoDownloader downloader = null;
    /**
     * When true, download progress goes to the full-screen overlay with a cancel button instead of
     * the thin bar. Change it only through setDownloaderProgressModal, which keeps both views in
     * step.
     */
    private boolean downloaderProgressModal = false;
    private ProgressOverlayUtil progressOverlay;
    /**
     * A page whose share is waiting for its download; it is checked on every progress callback.
     */
    private ContentValues downloaderWaitingForSharePagina = null;
    /**
     * A whole-catalogue share waiting for all downloads; it is resumed in onPDFDownloaderComplete.
     */
    private boolean downloaderWaitingForShareCatalogo = false;

    private Adapter adapter = null;
    /**
     * The rows now shown in the drawer: every page, or only the pages matching the search. Row
     * positions therefore differ from pagine indexes once a search is active.
     */
    private List<ContentValues> adapterPagine = new ArrayList<>();
    private int adapterThumbWidthMax;
    private int adapterThumbHeight;

    /**
     * An empty string when no form info was found, so cart lookups then use an empty table name.
     */
    private String tableName = null;
    private ContentValues moduloInfo = null;
    private CartModuloInfo cartInfo = null;

    /**
     * Used when a script asks for a highlight with color 0.
     */
    private int highlightDefaultColor;

    public static void startActivity(Context context, String catalogoGGUID, String fromModuloGGUID) {
        startActivity(context, catalogoGGUID, null, fromModuloGGUID);
    }

    /**
     * A null paginaGGUID opens the first page, unless a saved state gives another one.
     */
    public static void startActivity(Context context, String catalogoGGUID, String paginaGGUID, String fromModuloGGUID) {
        Intent intent = new Intent(context, CatalogoActivity.class);
        intent.putExtra("catalogo_gguid", catalogoGGUID);
        intent.putExtra("pagina_gguid", paginaGGUID);
        intent.putExtra("modulo_gguid", fromModuloGGUID);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_catalogo);
        ButterKnife.bind(this);
        // This must run before the page lookup below, because that lookup only overrides the
        // restored page on first creation.
        Icepick.restoreInstanceState(this, savedInstanceState);

        progressOverlay = new ProgressOverlayUtil(this, findViewById(R.id.progress_overlay));

        highlightDefaultColor = ResourcesCompat.getColor(
                getResources(), R.color.cataloghi_action_highlight_default, null
        );

        // Both cart buttons stay hidden unless the form info loaded below reports a cart. They
        // also stay hidden if loading fails.
        ViewUtils.setVisibility(cartButton, false);
        ViewUtils.setVisibility(cartAddAllButton, false);

        // Recupero info
        Syncone syncone = DatabaseManager.getCurrentSynconeNN(this);
        // openDatabase reports whether this call opened the database. The finally block then
        // closes it only in that case and leaves a session opened elsewhere alive.
        boolean dbOpenedByMe = syncone.openDatabase();
        try {
            catalogo = syncone.modelForTable("editorcat_catalogs", getIntent().getStringExtra("catalogo_gguid"));
            if (catalogo == null) throw new Exception("Cannot get catalog to display");
            if (!syncone.isUserAllowed(catalogo.getAsLong("displayable"))) {
                throw new Exception("Cannot display this catalog");
            }

            // This is null when the catalogue names no long-press script or the script is missing.
            // A long press away from any hotspot then does nothing.
            catalogoLongPressScript = syncone.modelForTable("so_scriptslua", catalogo.getAsString("gguidscriptlongpress"));

            pagine = getPagineVisibili(syncone, catalogo.getAsString("gguid"));
            if (pagine.isEmpty()) throw new Exception("Cannot get any page to display in this catalog");

            // Actions are loaded for every page now, so later page changes only read the map.
            for (ContentValues pagina : pagine) {
                String paginaGGUID = pagina.getAsString("gguid");
                azioni.put(paginaGGUID, getAzioniVisibili(syncone, paginaGGUID));
            }

            // The comparison ignores case. If no page matches, the default page (0) is kept; a
            // recreated activity keeps its restored page.
            if (savedInstanceState == null && StringUtils.isNotBlank(getIntent().getStringExtra("pagina_gguid"))) {
                for (int i = 0; i < pagine.size(); i++) {
                    if (StringUtils.equalsIgnoreCase(pagine.get(i).getAsString("gguid"),
                                                     getIntent().getStringExtra("pagina_gguid"))) {
                        currentPDFPage = i;
                        break;
                    }
                }
            }

            bookmarksAvailable = isBookmarksAvailable(syncone);
            if (bookmarksAvailable) {
                bookmarksPagineGGUIDs.addAll(getBookmarksPagineGGUIDs(syncone, pagine));
            }

            ViewUtils.setVisibility(bookmarks, bookmarksAvailable);

            // moduloInfo is null when the modulo_gguid extra is absent or unknown, and tableName
            // then falls back to an empty string.
            moduloInfo = syncone.modelForTable("so_forms", getIntent().getStringExtra("modulo_gguid"));
            tableName = moduloInfo != null ? moduloInfo.getAsString("tablename") : "";
            cartInfo = new CartModuloInfo(syncone, moduloInfo);
            ViewUtils.setVisibility(cartButton, cartInfo.hasCart());
            ViewUtils.setVisibility(cartAddAllButton, cartInfo.hasCart());
            // The badge content is filled in by updateCart in onStart.
            ViewUtils.setVisibility(cartBadge, true); // Analizzo lo stato del carrello in onStart()

        } catch (Exception e) {
            // Any failure above, including a catalogue with no visible pages or one the user may
            // not display, shows a generic error and closes the screen. The return skips all view
            // setup.
            Timber.e(e);
            Toast.makeText(this, R.string.GENERIC_ERROR, Toast.LENGTH_SHORT).show();
            finish();
            return;
        } finally {
            if (dbOpenedByMe) syncone.closeDatabase();
        }

        // Titolo
        setTitle(getCatalogoTitle());
        titleView.setText(getCatalogoTitle());

        // Drawer
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        });

        // Only the first page's orientation is checked. In landscape with a non-landscape first
        // page, the pager is told to force scaling.
        boolean forceScaleIfHorizontal = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                                         getPaginaOrientation(pagine.get(0)) != CatalogoUtils.Orientation.LANDSCAPE;

        // Pager
        fileManager = syncone.getDatabase().fileManager(this);
        // One entry is added for every page, even when its file is not on the device yet, so
        // pagineFiles stays index-aligned with pagine.
        for (ContentValues pagina : pagine) {
            String fileGGUID = SynconeFileManager.getFileGGUIDFromCampoValue(pagina.getAsString("filepage"));
            File file = fileManager.getFileForGGUID(fileGGUID);
            pagineFiles.add(file);
        }
        pager.loadPDFFiles(pagineFiles, forceScaleIfHorizontal, this);

        // The overlay must exist before the listener is attached and the page is set, because the
        // pager's callbacks into this activity use it.
        actionsOverlay = new CatalogoActionsOverlay(this, pagerWrapper);
        pager.setOnPDFPagerEventsListener(this);
        pager.setCurrentPDFPage(currentPDFPage);

        progressBar.setVisibility(View.INVISIBLE);

        // Download di eventuali pagine senza File
        // (per quelle che non causano una onPDFPageChanged())
        downloader = new CatalogoDownloader(fileManager, pagine, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here is paired with unregistration in onStop, so cart events arrive only
        // while the screen is started.
        EventBus.getDefault().register(this);
        ((App)getApplication()).analyticsSendScreen(String.format("Catalogo: %s", getCatalogoTitle()));
        if (downloader != null) downloader.start(this);
        // Refreshes the badge and quantities for cart changes that happened while the screen was
        // stopped.
        updateCart();
    }

    public ContentValues getCatalogo() {
        return catalogo;
    }

    public String getCatalogoTitle() {
        // A blank catalogue name falls back to the localized "untitled" string.
        return defaultIfBlank(catalogo.getAsString("name"), getString(R.string.UNTITLED));
    }

    public ContentValues getModuloInfo() {
        return moduloInfo;
    }

    public CartModuloInfo getCartInfo() {
        return cartInfo;
    }

    /**
     * The list is built lazily on the first drawer opening, and the thumbnail sizes are read once.
     * A second call would add every page to adapterPagine again, so callers check adapter == null
     * first.
     */
    public void setupPagesList() {
        adapterPagine.addAll(pagine);
        adapterThumbWidthMax = getResources().getDimensionPixelSize(R.dimen.cataloghi_pages_list_thumb_width_max);
        adapterThumbHeight = getResources().getDimensionPixelSize(R.dimen.cataloghi_pages_list_thumb_height);
        adapter = new Adapter();
        // Searching while typing makes search(String) run on every change of the query.
        search.setSearchWhileTyping(true);
        search.setOnSearchListener(this);
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(this));
    }

    @OnClick(R.id.list_icon)
    void listIcon() {
        if (drawer.isDrawerOpen(Gravity.LEFT)) {
            drawer.closeDrawers();
        } else {
            drawer.openDrawer(Gravity.LEFT);
            if (adapter == null) setupPagesList();
            // Rebinding the rows refreshes the current-page marker, which may have moved since the
            // drawer was last open.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void search(String query) {
        // The list is rebuilt from pagine on every query instead of narrowing the last result, so
        // deleting characters widens it again. A blank query restores every page.
        adapterPagine.clear();
        if (StringUtils.isNotBlank(query)) {
            for (ContentValues pagina : pagine) {
                if (matchPaginaWithSearchQuery(pagina, query)) {
                    adapterPagine.add(pagina);
                }
            }
        } else {
            adapterPagine.addAll(pagine);
        }
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * The toggle changes memory only; bookmarksSave writes it on the next pause.
     */
    public void bookmarksToogle(ContentValues pagina) {
        String gguid = pagina.getAsString("gguid");
        if (bookmarksPagineGGUIDs.contains(gguid)) {
            bookmarksPagineGGUIDs.remove(gguid);
        } else {
            bookmarksPagineGGUIDs.add(gguid);
        }
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    public void bookmarksSave() {
        if (bookmarksAvailable) {
            Syncone syncone = DatabaseManager.getCurrentSynconeNN(this);
            saveBookmarks(syncone, pagine, bookmarksPagineGGUIDs);
        }
    }

    /**
     * The trimmed input is compared exactly and case-sensitively with each page's numberpage, and
     * the method jumps to the first match. For example, " 12 " matches a page numbered "12" but
     * not one numbered "012". It returns false when nothing matches.
     */
    public boolean goToPageNumber(String paginaNumber) {
        for (int i = 0; i < pagine.size(); i++) {
            if (StringUtils.equals(StringUtils.trimToEmpty(paginaNumber),
                                    pagine.get(i).getAsString("numberpage"))) {
                goToPageIndex(i);
                return true;
            }
        }
        return false;
    }

    /**
     * The comparison is case-sensitive, unlike the intent lookup in onCreate. The loop does not
     * stop at a match, so with duplicate GGUIDs the last matching page wins.
     */
    public void goToPageGGUID(String paginaGGUID) {
        for (int i = 0; i < pagine.size(); i++) {
            if (StringUtils.equals(StringUtils.trimToEmpty(paginaGGUID),
                                   pagine.get(i).getAsString("gguid"))) {
                goToPageIndex(i);
            }
        }
    }

    public void goToPageIndex(int index) {
        // Out-of-range indexes are ignored; with 10 pages, only 0 to 9 move the pager. The cursor
        // is set before the pager, so the drawer marker is right at once.
        if (index < 0 || index > pagine.size() - 1) return;
        this.currentPDFPage = index;
        pager.setCurrentPDFPage(index);
    }

    public void performAction(ContentValues azione) {
        // The action's JSON "param" field carries the parameters for its type.
        performAction(getAzioneTipo(azione),
                      SynconeJSONUtils.parseJSONObject(azione.getAsString("param")));
    }

    /**
     * The dialog is kept so a later tap or long press can dismiss it. Cart actions and scripts
     * change cart contents, so their completion redraws the quantities.
     */
    public void performAction(int azioneTipo, JSONObject params) {
        actionsDialog = CatalogoActionsPerformer.perform(this, azioneTipo, params, () -> {
            if (isAzioneCarrello(azioneTipo) || azioneTipo == CatalogoUtils.AZIONE_TIPO_SCRIPT) {
                actionsOverlay.redrawCartQuantities(); // Q.b.
            }
        });
    }

    public boolean performActionAtPosition(int pageIndex, float relativeX, float relativeY, boolean longPress) {
        // relativeX and relativeY are fractions of the page size, as the scaling in
        // onPDFPageLongPress shows. Only the first action found at that point runs. The return
        // value says whether anything was hit, so a long press can fall back to the catalogue
        // script.
        List<ContentValues> actions = actionsOverlay.search(pageIndex, relativeX, relativeY);
        if (!actions.isEmpty()) {
            if (!longPress) {
                performAction(actions.get(0));
            } else {
                performActionLongPressMenu(actions.get(0));
            }
            return true;
        }
        return false;
    }

    public void performActionLongPressMenu(ContentValues azione) {

        // The menu is built from the action's "longpress" array. The method returns before
        // touching the database when that array is missing or empty.
        JSONObject params = SynconeJSONUtils.parseJSONObject(azione.getAsString("param"));
        JSONArray longPressArray = params.optJSONArray("longpress");
        if (longPressArray == null || longPressArray.length() <= 0) return;

        NiosMenu menu = NiosMenu.create();
        Syncone syncone = DatabaseManager.getCurrentSynconeNN(this);
        boolean dbOpenedByMe = syncone.openDatabase();
        for (int i = 0; i < longPressArray.length(); i++) {
            JSONObject longPressItem = longPressArray.optJSONObject(i);
            // Entries the user may not display are skipped, as are entries whose script is not
            // found under the usual script filter. No menu is shown when no entry is left.
            if (longPressItem == null || !syncone.isUserAllowed(longPressItem.optInt("displayable"))) continue;

            ContentValues script = Syncone.getFirst(syncone.modelForTable(
                "so_scriptslua", null, null, "gguid = ? AND " +
                ScriptUtils.getScriptsFilterCondition(syncone), new String[] {
                    longPressItem.optString("gguidscript")
                }
            ));

            if (script == null) continue;

            menu.addItem(
                new NiosMenuItem().label(
                    defaultIfBlank(
                        longPressItem.optString("description"),
                        ScriptUtils.getScriptName(script)
                )).icon(
                    getAzioneIcona(CatalogoUtils.AZIONE_TIPO_SCRIPT)
                ).click((i1, data) -> {
                    // Parameters are set when an item is clicked, not while the menu is built, so
                    // only the chosen entry's setparams apply to the script it starts.
                    ScriptUtils.setParams(longPressItem.optJSONObject("setparams"));
                    ScriptUtils.buildScript(this, syncone, script, new Script.SimpleListener() {
                        @Override
                        public void onScriptError(Script scriptInstance, String errorDescription, String errorSubDescription) {
                            ScriptUtils.showScriptErrorDialog(
                                CatalogoActivity.this, script, scriptInstance.isErrorCustom(),
                                errorDescription, errorSubDescription, null
                            );
                        }
                    }).start();
                })
            );
        }
        // The database is closed before the menu is shown, and only if this method opened it.
        if (dbOpenedByMe) syncone.closeDatabase();

        if (!menu.isEmpty()) {
            menu.showAsDialog(getSupportFragmentManager());
        }

    }

    public void updateCart() {
        // With no current database the refresh is skipped. This call passes false to the badge
        // update, while onCartUpdated passes true.
        Syncone syncone = DatabaseManager.getCurrentSyncone(this);
        if (syncone != null) {
            CartUtils.cartIconUpdateBadge(this, CartManager.get().getCart(syncone, tableName), cartIcon, cartBadge, false);
            actionsOverlay.redrawCartQuantities(); // Q.b.
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCartUpdated(CartManager.CartUpdated event) {
        CartUtils.cartIconUpdateBadge(this, event.getCart(), cartIcon, cartBadge, true);
        actionsOverlay.redrawCartQuantities(); // Q.b.
    }

    @OnClick(R.id.cart)
    void cartClick(View view) {
        CartUtils.cartIconClick(getActivity(), cartInfo, moduloInfo, tableName);
    }

    @OnClick(R.id.cart_add_all)
    void cartAddAll(View view) {
        // Anonymous users are sent to the login screen and this screen is closed, so nothing is
        // added to the cart.
        if (UserLoginManager.isAnonymous(this)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        List<ContentValues> cartActions = new ArrayList<>();
        // Only the actions now in the overlay are used, meaning those of the pages on screen, not
        // of the whole catalogue.
        for (CatalogoActionView actionView : actionsOverlay.getActions()) {
            if (isAzioneCarrello(actionView.getAction())) cartActions.add(actionView.getAction());
        }

        Set<String> tablenames = new HashSet<>();
        Set<String> gguidrecords = new HashSet<>();
        Set<String> gguidscripts = new HashSet<>();
        for (ContentValues action : cartActions) {
            JSONObject params = SynconeJSONUtils.parseJSONObject(action.getAsString("param"));
            // Actions without a record GGUID are skipped here and do not count toward the set
            // sizes below. A missing tablename or gguidscript counts as "", so several missing
            // values still form one distinct value.
            if (!StringUtils.isNotBlank(params.optString("gguidrecord"))) continue;
            tablenames.add(params.optString("tablename", ""));
            gguidrecords.add(params.optString("gguidrecord"));
            gguidscripts.add(params.optString("gguidscript",""));
        }

        if (gguidrecords.isEmpty()) return;

        // Caso normale, per singola scheda
        if (tablenames.size() == 1 && gguidscripts.size() == 1) {
            Syncone syncone = DatabaseManager.getCurrentSynconeNN(this);
            String tablename = tablenames.stream().findFirst().get();
            String gguidscript = gguidscripts.stream().findFirst().get();
            CatalogoActionsPerformer.performCart(this, syncone, gguidscript, tablename,
                                                 new ArrayList<>(gguidrecords),() -> {
                actionsOverlay.redrawCartQuantities(); // Q.b.
            });
            return;
        }

        // Caso particolare, per più schede, un po' come fosse un lista multi selezionata

        if (cartActions.isEmpty()) return;

        Queue<ContentValues> actionsQueue = new ArrayDeque<>(cartActions);

        // The runnable passes itself as the completion of each perform, so the next action starts
        // only after the previous one finishes. Every step redraws the quantities, and the chain
        // ends when the queue is empty.
        Runnable actionsHandleCallback = new Runnable() {
            @Override
            public void run() {
                actionsOverlay.redrawCartQuantities(); // Q.b.
                if (actionsQueue.isEmpty()) return;
                CatalogoActionsPerformer.perform(
                    CatalogoActivity.this,
                    actionsQueue.remove(),
                    this
                );
            }
        };

        // The first call starts the chain.
        actionsHandleCallback.run();

    }

    @Override
    public void onPDFPageChanged(int pageIndex, int pageWithAlpha) {
        // Either index may be -1, meaning no page in that role. The cursor never goes negative, so
        // -1 is stored as 0.
        this.currentPDFPage = Math.max(0, pageIndex);
        ContentValues mainPage = pageIndex != -1 ? pagine.get(pageIndex) : null;
        ContentValues alphaPage = pageWithAlpha != -1 ? pagine.get(pageWithAlpha) : null;
        // Both pages on screen move to the front of the download order.
        if (downloader != null && mainPage != null) {
            downloader.prioritize(mainPage);
        }
        if (downloader != null && alphaPage != null) {
            downloader.prioritize(alphaPage);
        }
        // Ridisegno tutto
        actionsOverlay.clearActions();
        // The overlay is cleared and rebuilt from the preloaded actions, with each page's own
        // index so its hotspots line up.
        if (pageIndex != -1 && mainPage != null) {
            actionsOverlay.addActions(mainPage, azioni.get(mainPage.getAsString("gguid")), pageIndex);
        }
        if (pageWithAlpha != -1 && alphaPage != null) {
            actionsOverlay.addActions(alphaPage, azioni.get(alphaPage.getAsString("gguid")), pageWithAlpha);
        }
    }

    @Override
    public void onPDFPageZoom(int pageIndex, float x, float y, float scale) {
        // Noop per ora, non devo disegnare niente in overlay sopra le pagine
    }

    @Override
    public void onPDFPageSingleTap(int pageIndex, float x, float y) {
        // An open action dialog is closed first, so only one is shown at a time.
        if (actionsDialog != null) actionsDialog.dismiss();
        performActionAtPosition(pageIndex, x, y, false);
    }

    @Override
    public void onPDFPageLongPress(int pageIndex, float x, float y) {
        if (actionsDialog != null) actionsDialog.dismiss();
        // Hotspot actions come first. The catalogue-wide long-press script runs only when no
        // hotspot was hit, a script is configured and the index is valid.
        if (performActionAtPosition(pageIndex, x, y, true)) return;
        if (catalogoLongPressScript == null || pageIndex == -1 ||
            pageIndex >= pagine.size()) return;
        ContentValues pagina = pagine.get(pageIndex);
        SizeF pageSize = pager.getPDFPageSize(pageIndex);
        if (pagina == null || pageSize == null) return;
        Script s = ScriptUtils.buildScript(this, DatabaseManager.getCurrentSynconeNN(this), catalogoLongPressScript, new Script.SimpleListener() {
            @Override
            public void onScriptError(Script script, String errorDescription, String errorSubDescription) {
                ScriptUtils.showScriptErrorDialog(
                        CatalogoActivity.this, catalogoLongPressScript, script.isErrorCustom(),
                        errorDescription, errorSubDescription, null
                );
            }
        });
        // The script's pdfpage global gets the page GGUID, the page size and the press point in
        // page units. For example, on a 600 by 800 page a press at 0.5, 0.25 gives 300, 200.
        s.setGlobal("pdfpage", new ScriptLibrary.PdfPage(
                new WeakReference<>(this),
                pagina.getAsString("gguid"),
                pageSize.getWidth(),
                pageSize.getHeight(),
                pageSize.getWidth() * x,
                pageSize.getHeight() * y,
                true,
                s
        ));
        s.start();
    }

    @Override
    public void onPDFPageResumeOverlay(int pageIndex, int pageWithAlpha) {
        // The three overlay callbacks pass straight through to the overlay, which tracks the
        // pager's drawing.
        actionsOverlay.resumeOverlay(pageIndex, pageWithAlpha);
    }

    @Override
    public void onPDFPageSuspendOverlay() {
        actionsOverlay.suspendOverlay();
    }

    @Override
    public void onPDFPageRedrawOverlay(int pageIndex, int pageWithAlpha, RectF pageRect, RectF pageWithAlphaRect) {
        actionsOverlay.redrawOverlay(pageIndex, pageWithAlpha, pageRect, pageWithAlphaRect);
    }

    @Override
    public void onPDFDownloaderProgress(int current, int total, float percent) {
        // In modal mode only the overlay shows progress; otherwise the thin bar shows current out
        // of total.
        if (downloaderProgressModal) {
            progressOverlay.setProgressPercent(percent);
        } else {
            progressBar.setMax(total);
            progressBar.setProgress(current);
            progressBar.setVisibility(View.VISIBLE);
        }
        // Rebinding the list lets rows pick up files that have just arrived.
        if (adapter != null) adapter.notifyDataSetChanged();
        // A waiting page share resumes once that page is complete or the downloader is gone. The
        // field is cleared and the modal dropped before sharePagina runs, and sharePagina may set
        // the field again if it still has to wait.
        if (downloaderWaitingForSharePagina != null &&
            (downloader == null || downloader.completed(downloaderWaitingForSharePagina))) {
            int paginaIndex = pagine.indexOf(downloaderWaitingForSharePagina);
            downloaderWaitingForSharePagina = null;
            setDownloaderProgressModal(false);
            sharePagina(paginaIndex);
        }
    }

    @Override
    public void onPDFDownloaderComplete() {
        // A chain that ends while the screen is in front has fetched all it could: pages still without a file show the error
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) && !isFinishing()) pager.setError();
        // Both progress displays are hidden, whatever mode was active.
        progressOverlay.hide();
        progressBar.setVisibility(View.INVISIBLE);
        if (adapter != null) adapter.notifyDataSetChanged();
        // A catalogue share waiting for all downloads resumes here, after the modal mode is left.
        if (downloaderWaitingForShareCatalogo) {
            downloaderWaitingForShareCatalogo = false;
            setDownloaderProgressModal(false);
            shareCatalogo();
        }
    }

    private void setDownloaderProgressModal(boolean modal) {
        // Asking for the current mode does nothing, so the overlay is not shown twice.
        if (downloaderProgressModal == modal) return;
        downloaderProgressModal = modal;
        if (modal) {
            progressBar.setVisibility(View.INVISIBLE);
            // The overlay appears only while downloads remain. Cancel forgets both waiting shares
            // but lets the downloads go on, and moves progress back to the bar.
            if (downloader != null && !downloader.completed()) {
                progressOverlay.show(getString(R.string.PLEASE_WAIT));
                progressOverlay.setProgressPercent(downloader.getProgressPercent());
                progressOverlay.setButton(getString(R.string.CANCEL), (v) -> {
                    downloaderWaitingForShareCatalogo = false;
                    downloaderWaitingForSharePagina = null;
                    setDownloaderProgressModal(false);
                });
            }
        } else {
            progressOverlay.hide();
            // Leaving modal mode puts the bar back with the current counts, but only while
            // downloads are still running.
            if (downloader != null && !downloader.completed()) {
                progressBar.setMax(downloader.getTotal());
                progressBar.setProgress(downloader.getProgress());
                progressBar.setVisibility(View.VISIBLE);
            }
        }

    }

    @OnClick(R.id.bookmarks)
    void bookmarks() {
        // Both the bookmarks and search screens are limited to this catalogue. A picked page
        // returns as a pagina_gguid extra.
        Intent intent = CatalogoBookmarksActivity.buildIntentFilterCatalogo(this, catalogo.getAsString("gguid"));
        startActivityForResult(intent, REQUEST_BOOKMARKS);
    }

    @OnClick(R.id.search)
    void search() {
        Intent intent = CatalogoSearchActivity.buildIntentFilterCatalogo(this, catalogo.getAsString("gguid"));
        startActivityForResult(intent, REQUEST_SEARCH);
    }

    @OnClick(R.id.share)
    void showActions(View parent) {
        NiosMenu menu = NiosMenu.create();
        // The menu has one entry for the whole catalogue plus one for each page the pager reports
        // as current, labelled with that page's number. Indexes outside pagine are skipped.
        menu.addItem(
            new NiosMenuItem()
                .label(R.string.PDF_SHARE_CATALOG)
                .icon(R.drawable.file_format_pdf)
                .click((i, data) -> shareCatalogo())
        );
        for (int paginaIndex : pager.getCurrentPDFPages()) { // Pagine "in primo piano" correnti
            if (paginaIndex < 0 || paginaIndex >= pagine.size()) continue;
            String label = getString(R.string.PDF_SHARE_PAGE) + " (" + pagine.get(paginaIndex).getAsString("numberpage") + ")";
            menu.addItem(
                new NiosMenuItem()
                    .label(label)
                    .icon(R.drawable.file_format_pdf)
                    .click((i, data) -> sharePagina(paginaIndex))
            );
        }
        menu.showAsPopup(this, parent, 280.0f, true);
    }

    private void deletePagineFilesClick(int i, Object data) {
        // This wraps deletePagineFiles in the menu-click signature.
        deletePagineFiles();
    }

    private void shareCatalogo() {
        // Download di eventuali pagine senza File (per quelle che non causano una onPDFPageChanged())
        if (downloader != null && !downloader.completed()) {
            downloaderWaitingForShareCatalogo = true;
            setDownloaderProgressModal(true);
            return;
        }
        CatalogoMergeAndShareTask mergeAndShare = new CatalogoMergeAndShareTask(
                this, catalogo.getAsString("name"), pagineFiles
        );
        mergeAndShare.execute();
    }

    private void sharePagina(int paginaIndex) {
        // Out-of-range indexes are ignored.
        if (paginaIndex < 0 || paginaIndex >= pagine.size()) return;
        ContentValues pagina = pagine.get(paginaIndex);
        // Download di eventuali pagine senza File (per quelle che non causano una onPDFPageChanged())
        if (downloader != null && !downloader.completed(pagina)) {
            downloaderWaitingForSharePagina = pagina;
            downloader.prioritize(pagina);
            setDownloaderProgressModal(true);
            return;
        }
        File file = pagineFiles.get(paginaIndex);
        if (file != null && file.exists() && file.isFile()) {
            FileSharingUtils.sendOrView(this, file);
        }
    }

    private void deletePagineFiles() {
        // Deletes every local page file and starts a new downloader to fetch them again.
        for (File file : pagineFiles) {
            if (file != null) file.delete();
        }
        // The old downloader is detached from this listener before it is stopped, so its late
        // callbacks no longer reach this activity.
        if (downloader != null) downloader.setListener(null).stop();
        downloader = new CatalogoDownloader(fileManager, pagine, this).start(this);
    }

    @SuppressLint("CheckResult")
    @Override
    public void highlightPageCircle(String paginaGGUID, float x, float y, int color, float radius) {
        // The circle's diameter is twice the radius, and it is centred on x, y.
        OvalShape oval = new OvalShape();
        oval.resize(radius * 2, radius * 2);
        highlightPageDrawable(paginaGGUID, x, y, color, oval);
    }

    @SuppressLint("CheckResult")
    @Override
    public void highlightPageArea(String paginaGGUID, float x, float y, int color, float width, float height) {
        RectShape rect = new RectShape();
        rect.resize(width, height);
        // Il centro in Shape sta in x, y, ma io avevo coordinato x, y come angolo in alto a sinistra
        // Ne tengo conto in highlightPageDrawable() impostando x e y a meta della forma
        highlightPageDrawable(paginaGGUID, x + width / 2.0f, y + height / 2.0f, color, rect);
    }

    @SuppressLint("CheckResult")
    public void highlightPageDrawable(String paginaGGUID, float x, float y, int color, Shape shape) {
        for (int paginaIndex : pager.getCurrentPDFPages()) {
            // Disegno solo sulle pagine correnti, dato che posso lasciar scorrere la pagina nel frattempo
            if (paginaIndex < 0 || paginaIndex >= pagine.size()) continue;
            // Pages are matched by GGUID, ignoring case, and only among the pages now on screen.
            if (!StringUtils.equalsIgnoreCase(pagine.get(paginaIndex).getAsString("gguid"), paginaGGUID)) continue;
            SizeF screenSize = pager.getPDFPageSize(paginaIndex);
            RectF screenRect = pager.getPDFPageRect(paginaIndex);
            if (screenSize == null || screenRect == null) continue;
            ImageView imageView = new ImageView(this);
            ShapeDrawable d = new ShapeDrawable(shape);
            d.setIntrinsicWidth(Math.round(shape.getWidth()));
            d.setIntrinsicHeight(Math.round(shape.getHeight()));
            Paint paint = d.getPaint();
            paint.setColor(color != 0 ? color : highlightDefaultColor);
            imageView.setImageDrawable(d);
            float drawableWidth = screenRect.width() * (shape.getWidth() / screenSize.getWidth());
            float drawableHeight = screenRect.height() * (shape.getHeight() / screenSize.getHeight());
            float x_ = screenRect.left + (screenRect.width() * (x / screenSize.getWidth())) - (drawableWidth / 2);
            float y_ = screenRect.top + (screenRect.height() * (y / screenSize.getHeight())) - (drawableHeight / 2);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    Math.round(drawableWidth), Math.round(drawableHeight)
            );
            // The large negative right and bottom margins let the view extend past the wrapper's
            // edges without being shrunk.
            layoutParams.setMargins(Math.round(x_), Math.round(y_), -100000, -100000);
            pagerWrapper.addView(imageView, layoutParams);
            // The highlight fades out over 1000 ms and then removes its own view. The null check
            // covers a wrapper released in the meantime.
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(imageView, "alpha", 1.0f, 0.0f).setDuration(1000);
            fadeOut.addListener(new AnimatorUtils.Listener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (pagerWrapper != null) {
                        pagerWrapper.removeView(imageView);
                    }
                }
            });
            fadeOut.start();
        }
    }

    public void showError(Runnable callback) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.GENERIC_ERROR);
        alert.setMessage(R.string.GENERIC_ERROR_MSG);
        alert.setPositiveButton(R.string.OK, null);
        // The callback runs however the dialog is dismissed, not only on OK.
        alert.setOnDismissListener((d) -> { if (callback != null) callback.run(); });
        alert.show();
    }

    @Override
    protected void notificationGoRequest(Callback callback) {
        // The screen closes before control passes to the notification's target.
        finish();
        callback.go(this);
    }

    @OnClick({ R.id.close1, R.id.close2 })
    public void close() {
        // Setting this flag makes onBackPressed leave the screen even if the drawer is open.
        ignoreDrawerStateOnClose = true;
        onBackPressed();
    }

    //
    // Interfaces methods
    //

    @Override
    public ProgressOverlayUtil getProgressOverlay() {
        return progressOverlay;
    }

    @Override
    public FragmentManager getOwnFragmentManager() {
        return getSupportFragmentManager();
    }

    @Override
    public FragmentActivity getActivity() {
        return this;
    }

    //

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_BOOKMARKS:
            case REQUEST_SEARCH:
                // Each request code needs RESULT_OK and a pagina_gguid extra; anything else is
                // ignored. Other request codes go to the superclass.
                if (resultCode != RESULT_OK ||
                    data == null ||
                    !data.hasExtra("pagina_gguid")) return;
                goToPageGGUID(data.getStringExtra("pagina_gguid"));
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open drawer. Otherwise the downloader is stopped before
        // leaving.
        if (drawer.isDrawerOpen(Gravity.LEFT) && !ignoreDrawerStateOnClose) {
            drawer.closeDrawers();
        } else {
            if (downloader != null) {
                downloader.stop();
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The base state is saved first, then currentPDFPage.
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    protected void onPause() {
        // Bookmarks are saved on every pause, so toggles are stored before the activity can be
        // killed.
        if (bookmarksAvailable) bookmarksSave();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // This pairs with onStart: downloads stop and cart events are no longer received while the
        // screen is hidden.
        if (downloader != null) {
            downloader.stop();
        }
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // progressOverlay is created before the database step in onCreate, so it exists even when
        // onCreate gave up early.
        progressOverlay.unbind();
        // The pager is freed only when it has an adapter.
        if (pager != null && pager.getAdapter() != null) pager.free();
        super.onDestroy();
    }

    /**
     * Rows come from adapterPagine, while page indexes are looked up in pagine.
     */
    class Adapter extends RecyclerView.Adapter<VH> {

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(getLayoutInflater().inflate(R.layout.item_cataloghi_pages_list_page, parent, false));
        }

        @SuppressLint("ClickableViewAccessibility")
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onBindViewHolder(@NonNull VH vh, int position) {
            final ContentValues pagina = getItem(position);
            // Once a search is active, the row position is not the page index, so the page is
            // looked up in pagine. For example, if a search leaves pages 3 and 7, row 1 shows page
            // index 7.
            final int paginaIndex = pagine.indexOf(pagina);
            vh.current.setVisibility(paginaIndex == currentPDFPage ? View.VISIBLE : View.INVISIBLE);
            vh.pageNumber.setText(pagina.getAsString("numberpage"));
            if (bookmarksAvailable) {
                boolean isBookmarked = bookmarksPagineGGUIDs.contains(pagina.getAsString("gguid"));
                vh.bookmark.setImageResource(isBookmarked ? R.drawable.bookmark_fill : R.drawable.bookmark_stroke);
                vh.bookmark.setOnClickListener(v -> bookmarksToogle(pagina));
            } else {
                // Bookmark availability is fixed for the activity's lifetime, so recycled rows
                // never need the icon shown again.
                vh.bookmark.setVisibility(View.GONE);
            }
            // The image is cleared first, so a recycled row does not show the previous page's
            // image when no file is found.
            vh.thumb.setImageBitmap(null);
            double width = SynconeCampo.objToDouble(pagina.getAsDouble("widthpage")),
                   height = SynconeCampo.objToDouble(pagina.getAsDouble("heightpage"));
            // Height is floored at 1 so the division never fails. For example, a 600 by 800 page
            // with a 120 px thumbnail height gives a 90 px width, capped at adapterThumbWidthMax.
            double aspectRatio = width / Math.max(1.0, height);
            String fileGGUID = SynconeFileManager.getFileGGUIDFromCampoValue(pagina.getAsString("imagepage"));
            File file = fileManager.getFileForGGUID(fileGGUID, true);
            vh.thumb.getLayoutParams().width = Math.min(
                adapterThumbWidthMax,
                (int)(aspectRatio * adapterThumbHeight)
            );
            // No image is loaded while the thumbnail file is absent; download progress callbacks
            // rebind the rows.
            if (file != null && file.exists()) {
                Picasso.get()
                       .load(file)
                       .resize(vh.thumb.getLayoutParams().width, adapterThumbHeight)
                       .centerCrop()
                       .into(vh.thumb);
            }
            vh.thumb.requestLayout();
            // A row tap jumps to its page and closes the drawer.
            vh.itemView.setOnClickListener(v -> {
                goToPageIndex(paginaIndex);
                drawer.closeDrawers();
            });
        }

        private ContentValues getItem(int position) {
            return adapterPagine.get(position);
        }

        @Override
        public int getItemCount() {
            return adapterPagine.size();
        }

    }

    /**
     * The five row views are bound when the holder is built.
     */
    static class VH extends RecyclerView.ViewHolder {
        @BindView(R.id.current) View current;
        @BindView(R.id.thumb_wrapper) View thumbWrapper;
        @BindView(R.id.thumb) ImageView thumb;
        @BindView(R.id.bookmark) ImageView bookmark;
        @BindView(R.id.page_number) TextView pageNumber;

        public VH(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

}
