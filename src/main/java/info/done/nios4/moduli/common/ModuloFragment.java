/*
 * Hosts one module screen. newInstance picks the concrete subclass from the module row and packs
 * the row, the list flag and the trash/archive choice into the arguments, which onCreate reads
 * back. Once the view exists, the fragment registers on the EventBus, and reloadData reads the
 * table info and program-action scripts with the database open, then calls the subclass's load and
 * menu refresh. Choosing an archive or the trash rewrites both the fields and the arguments, so a
 * later reload or replacement keeps the choice. The same instance acts as the scripts' program
 * host, lending its child fragment manager and the activity's progress overlay.
 */
package info.done.nios4.moduli.common;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.home.HomeFragment;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.menu.NiosMenu;
import info.done.nios4.menu.NiosMenuItem;
import info.done.nios4.moduli.ModuloAnagraficaColonneFragment;
import info.done.nios4.moduli.ModuloAgendaFragment;
import info.done.nios4.moduli.ModuloAnagraficaFragment;
import info.done.nios4.moduli.ModuloCataloghiFragment;
import info.done.nios4.moduli.ModuloGalleriaFragment;
import info.done.nios4.moduli.ModuloMappaFragment;
import info.done.nios4.moduli.ModuloWebViewFragment;
import info.done.nios4.purchase.PurchaseCloudActivity;
import info.done.nios4.script.Script;
import info.done.nios4.script.ScriptLibrary;
import info.done.nios4.script.ScriptUtils;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeEvents;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeTranslations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Base of the module screens (so_forms rows): module and table info, the shown trash/archive
 * (eli/arc), the common menus, and the script host. load() runs when the view is created and
 * after a sync or edit changes the module's table.
 */
public abstract class ModuloFragment extends HomeFragment implements ScriptLibrary.Program.Implementation {

    /**
     * Argument keys: newInstance writes all four, and onCreate and reload read them back, so a
     * recreated fragment shows the same module and view.
     */
    private static final String ARG_MODULO = "modulo";
    private static final String ARG_AS_LIST = "as_list";
    private static final String ARG_ELI = "eli";
    private static final String ARG_ARC = "arc";

    /**
     * Set in onCreate from the arguments. It stays null when there are none, and then tableName
     * and the module getters give null too.
     */
    protected ContentValues moduloInfo = null;
    /**
     * The so_tables row of tableName, refreshed by each reloadData. It is null with no current
     * database, a blank table name or no matching row.
     */
    protected ContentValues tableInfo = null;
    protected String tableName = null;
    /**
     * eli true shows the trash, and arc is the archive number shown, 0 for the active records.
     * Only showArchivio changes them after onCreate, and it writes them into the arguments too.
     */
    protected boolean eli = false;
    protected int arc = 0;

    /**
     * Replaced on each reloadData. It is empty before the first load or without a database, so
     * hasScriptsAzione is false then.
     */
    private List<ContentValues> scriptsAzione = new ArrayList<>();
    /**
     * Built lazily by getProgressOverlay and unbound in onDestroy.
     */
    private ProgressOverlayUtil progressOverlay = null;

    /**
     * The screen of a module: as a list, the plain list (a grid for column modules); otherwise the
     * module's own screen (map for formtype 5, catalogues for 10, gallery grid for 6, agenda cards
     * for 3, web view for a web-view source).
     */
    public static ModuloFragment newInstance(ContentValues modulo, boolean asList, boolean eli, int arc) {
        // The checks run in order, so any web-view parameter beats everything else, and formtype 5
        // or 10 beats the column check. A column module with formtype 6 therefore gets the column
        // grid whether asList is true or not. Formtype 6 with asList true and no columns falls
        // through to ModuloAnagraficaFragment.
        ModuloFragment fragment;
        JSONObject param = SynconeJSONUtils.parseJSONObject(modulo.getAsString("param"));
        Integer formtype = modulo.getAsInteger("formtype");
        // A missing formtype counts as 0, which matches no special screen.
        int tipo = formtype == null ? 0 : formtype;
        if (StringUtils.isNotBlank(param.optString("webview_link")) || StringUtils.isNotBlank(param.optString("webview_html"))
                || StringUtils.isNotBlank(param.optString("webview_script")) || StringUtils.isNotBlank(param.optString("webview_recordgguid"))) {
            fragment = new ModuloWebViewFragment();
        } else if (!asList && tipo == 5) {
            fragment = new ModuloMappaFragment();
        } else if (!asList && tipo == 10) {
            fragment = new ModuloCataloghiFragment();
        } else if (ModuloAnagraficaColonneFragment.isColonne(modulo)) {
            fragment = new ModuloAnagraficaColonneFragment();
        } else if (!asList && tipo == 6) {
            fragment = new ModuloGalleriaFragment();
        } else if (!asList && tipo == 3) {
            fragment = new ModuloAgendaFragment();
        } else {
            fragment = new ModuloAnagraficaFragment();
        }
        Bundle args = new Bundle();
        // Everything the fragment needs goes into the arguments rather than fields, so the system
        // can rebuild it after a recreation.
        args.putParcelable(ARG_MODULO, modulo);
        args.putBoolean(ARG_AS_LIST, asList);
        args.putBoolean(ARG_ELI, eli);
        args.putInt(ARG_ARC, arc);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            moduloInfo = args.getParcelable(ARG_MODULO);
            eli = args.getBoolean(ARG_ELI);
            arc = args.getInt(ARG_ARC);
        }
        // Derived after the null check, so a fragment without arguments keeps tableName null
        // instead of failing.
        tableName = moduloInfo != null ? moduloInfo.getAsString("tablename") : null;
    }

    /** Registered while the view lives, so that an edit made in another screen reloads it. */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The isRegistered check keeps a repeated onViewCreated from registering twice.
        // onDestroyView undoes the registration.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        reloadData();
    }

    @Override
    public void onDestroyView() {
        // Unregistering together with the view means events that arrive while there is no view
        // never reach reloadData.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /** Reads the table info and the program-action scripts again, then loads the screen. */
    private void reloadData() {
        // Cleared first so that, without a current database, load sees no table info and no
        // scripts rather than those of an earlier load.
        tableInfo = null;
        scriptsAzione = new ArrayList<>();
        Syncone syncone = DatabaseManager.getCurrentSyncone(getContext());
        if (syncone != null) {
            // The database is closed here only when openDatabase returned true, leaving one
            // already open as it was.
            boolean autoCloseDb = syncone.openDatabase();
            if (StringUtils.isNotBlank(tableName)) {
                // A case-insensitive match, so a module that writes its table name in different
                // case still finds the so_tables row.
                tableInfo = Syncone.getFirst(syncone.modelForTable("so_tables", null, null, "tablename = ? COLLATE NOCASE", new String[]{tableName}));
            }
            scriptsAzione = ScriptUtils.getScripts(syncone, tableName, ScriptUtils.TIPO_AZIONE_PROGRAMMA);
            if (autoCloseDb) syncone.closeDatabase();
        }
        // load runs before the menu refresh, so the content is rebuilt first. Both run even
        // without a database.
        load();
        refreshScriptsAzioneProgrammaUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSynconeDidUpdate(SynconeEvents.DidUpdate event) {
        // The getView check skips events that come while the view is gone.
        if (getView() != null && needReloadAfterSynconeDidUpdate(event)) reloadData();
    }

    public boolean needReloadAfterSynconeDidUpdate(@NonNull SynconeEvents.DidUpdate event) {
        // By default, only a change to the module's own table triggers a reload, and never when
        // there is no table.
        return tableName != null && event.didUpdateTable(tableName);
    }

    public abstract void load();

    public abstract void clear();

    public abstract void refreshScriptsAzioneProgrammaUI();

    public abstract boolean newInsertionAllowed();

    @Nullable
    public String getModuloGGUID() {
        return moduloInfo != null ? moduloInfo.getAsString("gguid") : null;
    }

    public ContentValues getModuloInfo() {
        return moduloInfo;
    }

    public ContentValues getTableInfo() {
        return tableInfo;
    }

    /** The translated module name; blank when there is none. */
    public String getTitle() {
        String name = moduloInfo != null ? moduloInfo.getAsString("formname") : null;
        // Blank names are not translated, and with no context the raw name is returned. For
        // example, a null formname gives "".
        return StringUtils.isBlank(name) || getContext() == null ? StringUtils.defaultString(name) : SynconeTranslations.get().map(getContext(), name);
    }

    /** Back is not used by the screen; subclasses that close something first return true. */
    public boolean onBackPressed() {
        return false;
    }

    /** Puts the screen for this module again in this fragment's place. */
    public void reload() {
        Bundle args = getArguments();
        // Keeps the list flag the fragment was created with. Without arguments it falls back to
        // the module's own screen.
        replaceWith(args != null && args.getBoolean(ARG_AS_LIST));
    }

    public void reloadAsList(boolean asList) {
        replaceWith(asList);
    }

    private void replaceWith(boolean asList) {
        View view = getView();
        // Needs the module, a view, a parent View and an attached fragment; otherwise nothing
        // happens. The parent's id is used as the container id for the replacement.
        if (moduloInfo == null || view == null || !(view.getParent() instanceof View) || !isAdded()) return;
        // commitAllowingStateLoss lets the swap go through even after the state has been saved, at
        // the price of losing it if the activity is then restored.
        requireFragmentManager().beginTransaction()
                .replace(((View) view.getParent()).getId(), newInstance(moduloInfo, asList, eli, arc))
                .commitAllowingStateLoss();
    }

    /** Opens the editor on a new record of the module's table. */
    public void newInsertion() {
        // Does nothing when the subclass forbids insertion or the module has no table.
        if (newInsertionAllowed() && tableName != null) {
            startActivity(DettaglioActivity.buildIntentForNew(requireContext(), tableName, null, null));
        }
    }

    /**
     * Defaults that subclasses override to hide the export or the empty-trash item.
     */
    public boolean hasExportCsv() {
        return true;
    }

    public boolean hasSvuotaCestino() {
        return true;
    }

    public boolean hasScriptsAzione() {
        return !scriptsAzione.isEmpty();
    }

    /**
     * Adds "Export CSV". Where the export is sold and not bought yet, the item opens the purchase
     * instead.
     */
    public void buildExportCsvMenuItem(NiosMenu menu, NiosMenuItem.Listener listener) {
        // The activity is read at click time, not when the menu is built. When the export is
        // purchasable and the host is not a HomeActivity, the tap does nothing.
        menu.addItem(new NiosMenuItem().label(R.string.MODULO_EXPORT_CSV).click((position, data) -> {
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            if (ModuloCSVExport.isExportPurchasable(activity)) {
                if (activity instanceof HomeActivity) {
                    ((HomeActivity) activity).startPurchase(PurchaseCloudActivity.getIntentForUnlock(activity));
                }
            } else {
                listener.onClick(position, data);
            }
        }));
    }

    /** One item per program-action script; a tap runs it. */
    public void buildScriptsAzioneProgrammaMenuItem(NiosMenu menu) {
        for (ContentValues script : scriptsAzione) {
            menu.addItem(new NiosMenuItem().label(ScriptUtils.getScriptName(script)).click((position, data) -> {
                // The database is fetched at tap time, so the script runs on whichever database is
                // current then. With no database or no activity, the tap is ignored.
                Syncone syncone = DatabaseManager.getCurrentSyncone(getContext());
                if (syncone == null || getActivity() == null) return;
                // Passes this fragment as the program host. Only errors are handled, and the error
                // dialog is skipped when the fragment has lost its context.
                ScriptUtils.buildScript(this, syncone, script, new Script.SimpleListener() {
                    @Override
                    public void onScriptError(Script scriptInstance, String errorDescription, String errorSubDescription) {
                        if (getContext() != null) {
                            ScriptUtils.showScriptErrorDialog(getContext(), ScriptUtils.getScriptName(script), scriptInstance.isErrorCustom(), errorDescription, errorSubDescription, null);
                        }
                    }
                }).start();
            }));
        }
    }

    /** While the trash is shown: "empty trash", which deletes its records after a confirmation. */
    public void buildSvuotaCestinoMenuItem(NiosMenu menu) {
        // No item is added outside the trash view or when there is no table.
        if (!eli || tableName == null) return;
        menu.addItem(new NiosMenuItem().label(R.string.MODULO_SVUOTA_CESTINO).click((position, data) ->
                new AlertDialog.Builder(requireContext())
                        .setMessage(R.string.MODULO_SVUOTA_CESTINO_CONFIRM)
                        .setPositiveButton(R.string.MODULO_SVUOTA_CESTINO, (dialog, which) -> svuotaCestino())
                        .setNegativeButton(R.string.CANCEL, null)
                        .show()));
    }

    private void svuotaCestino() {
        Syncone syncone = DatabaseManager.getCurrentSyncone(getContext());
        if (syncone == null) return;
        boolean autoCloseDb = syncone.openDatabase();
        // Only the gguid of rows with eli = 1 is read and handed to killRecords. A sync is then
        // flagged so the deletion is sent out.
        syncone.killRecords(tableName, syncone.modelForTable(tableName, new String[]{"gguid"}, null, "eli = 1", null));
        syncone.flagAutoSync();
        if (autoCloseDb) syncone.closeDatabase();
    }

    public void showArchivesMenu(View anchor) {
        showArchivesMenu(anchor, true);
    }

    /**
     * Lets the user pick the active records, an archive in use by the table (when the database
     * has archives) or, with withCestino, the trash (when it has one).
     */
    public void showArchivesMenu(View anchor, boolean withCestino) {
        Syncone syncone = DatabaseManager.getCurrentSyncone(getContext());
        if (syncone == null) return;
        NiosMenu menu = NiosMenu.create();
        // The active-records item always comes first.
        menu.addItem(new NiosMenuItem().label(R.string.MODULO_ARCHIVIO_ATTIVI).click((p, d) -> showArchivio(false, 0)));
        if (syncone.hasArchivi() && tableName != null) {
            boolean autoCloseDb = syncone.openDatabase();
            List<Integer> archivi = new ArrayList<>();
            // Archive numbers come from the table's own rows, from 1 to 8999. DISTINCT and the
            // contains check keep each number once, and the sort lists them in ascending order.
            // For example, rows with arc 3, 1, 3 give the items 1 and 3.
            for (ContentValues row : syncone.modelForTable(tableName, new String[]{"DISTINCT arc AS arc"}, null, "arc > 0 AND arc < 9000", null)) {
                Integer n = row.getAsInteger("arc");
                if (n != null && !archivi.contains(n)) archivi.add(n);
            }
            if (autoCloseDb) syncone.closeDatabase();
            Collections.sort(archivi);
            for (int n : archivi) {
                menu.addItem(new NiosMenuItem().label(getString(R.string.MODULO_ARCHIVIO_N, n)).click((p, d) -> showArchivio(false, n)));
            }
        }
        if (withCestino && syncone.hasCestino()) {
            menu.addItem(new NiosMenuItem().label(R.string.MODULO_CESTINO).click((p, d) -> showArchivio(true, 0)));
        }
        menu.showAsPopup(requireContext(), anchor, 250, true);
    }

    private void showArchivio(boolean eli, int arc) {
        this.eli = eli;
        this.arc = arc;
        // Written to the arguments as well, so reload and a recreated fragment keep the chosen
        // view.
        if (getArguments() != null) {
            getArguments().putBoolean(ARG_ELI, eli);
            getArguments().putInt(ARG_ARC, arc);
        }
        // Reloads in place instead of replacing the fragment.
        reloadData();
    }

    // ScriptLibrary.Program.Implementation

    @Override
    public FragmentManager getOwnFragmentManager() {
        // Scripts get the child fragment manager, so fragments they add belong to this fragment.
        return getChildFragmentManager();
    }

    /** The overlay of the hosting activity (its view progress_overlay), null without activity. */
    @Override
    public ProgressOverlayUtil getProgressOverlay() {
        FragmentActivity activity = getActivity();
        if (activity == null) return null;
        // Built once and reused until onDestroy.
        if (progressOverlay == null) progressOverlay = new ProgressOverlayUtil(activity, activity.findViewById(R.id.progress_overlay));
        return progressOverlay;
    }

    @Override
    public void onDestroy() {
        // Unbinds the cached overlay and drops it, so a later call builds a new one.
        if (progressOverlay != null) progressOverlay.unbind();
        progressOverlay = null;
        super.onDestroy();
    }
}
