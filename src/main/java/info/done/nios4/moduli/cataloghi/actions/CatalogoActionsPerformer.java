/*
 * Carries out one catalogue action chosen by its type code, with its settings read from a JSON
 * object. The actions are jumping to a page, showing a note, opening a menu dialog, opening a web
 * link, running a Lua script, opening an item's detail screen, adding an item to the cart, or
 * opening the cart gallery popup. The ContentValues overload reads the type and the "param" JSON
 * from a stored action row and hands both to the main perform. Any failure is routed to
 * activity.showError(onCompleted). The performCart overloads narrow down to one that picks a
 * quantity script and raises each record's cart quantity by a step.
 */
package info.done.nios4.moduli.cataloghi.actions;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.moduli.cart.Cart;
import info.done.nios4.moduli.cart.CartManager;
import info.done.nios4.moduli.cart.CartPopupActivity;
import info.done.nios4.moduli.cart.CartUtils;
import info.done.nios4.moduli.cataloghi.CatalogoActivity;
import info.done.nios4.moduli.cataloghi.utils.CatalogoUtils;
import info.done.nios4.moduli.common.DataListItem;
import info.done.nios4.script.Script;
import info.done.nios4.script.ScriptUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeTable;
import info.done.syncone.SynconeTranslations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public final class CatalogoActionsPerformer {
    /**
     * Returns the shown dialog only for the menu type, and null on every other path. onCompleted
     * runs at the end only while completed is still true. After a failure it is handed to
     * showError instead. The cart branch clears the flag because performCart takes charge of it.
     * The menu branch returns before the final check, so this method does not run onCompleted
     * there.
     */
    public static CatalogoActionsDialog perform(final CatalogoActivity activity, int azione_tipo, JSONObject param, final Runnable onCompleted) {
        boolean completed = true;
        try {
            // A null param becomes an empty object so the optString lookups return their defaults.
            // getString on "npag" or "linkweb" still throws when the key is absent, which lands in
            // the catch.
            if (param == null) param = new JSONObject();
            Syncone syncone = DatabaseManager.getCurrentSynconeNN(activity);
            switch (azione_tipo) {
                case CatalogoUtils.AZIONE_TIPO_LINK_PAGINA: {
                    // goToPageNumber returning false is turned into an exception so the common
                    // error path runs.
                    if (!activity.goToPageNumber(param.getString("npag"))) throw new Exception();
                    break;
                }
                case CatalogoUtils.AZIONE_TIPO_NOTA: {
                    AlertDialog.Builder adb = new AlertDialog.Builder(activity);
                    adb.setMessage(SynconeTranslations.get().map(activity, param.optString("note")));
                    adb.setPositiveButton(R.string.CLOSE, null);
                    adb.show();
                    break;
                }
                case CatalogoUtils.AZIONE_TIPO_MENU: {
                    return new CatalogoActionsDialog(activity, param).show(syncone);
                }
                case CatalogoUtils.AZIONE_TIPO_LINK_WEB: {
                    String link = StringUtils.trimToEmpty(param.getString("linkweb"));
                    Uri url = Uri.parse(StringUtils.startsWithAny(link, "http://", "https://") ? link : "http://" + link);
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
                    break;
                }
                case CatalogoUtils.AZIONE_TIPO_SCRIPT: {
                    // The script row is looked up by guid in so_scriptslua, and a missing row
                    // fails the action.
                    final ContentValues script = syncone.modelForTable("so_scriptslua", param.optString("gguidscript"));
                    if (script == null) throw new Exception();
                    // The optional "setparams" object is stored through ScriptUtils before the
                    // script is built and started.
                    ScriptUtils.setParams(param.optJSONObject("setparams"));
                    final Script s = ScriptUtils.buildScript(activity, syncone, script, new Script.SimpleListener() {
                        @Override
                        public void onScriptError(Script source, String type, String msg) {
                            ScriptUtils.showScriptErrorDialog(activity, script, source.isErrorCustom(), type, msg, null);
                        }
                    });
                    // completed stays true, so onCompleted runs as soon as start() returns, with
                    // no hook on the script's outcome.
                    s.start();
                    break;
                }
                case CatalogoUtils.AZIONE_TIPO_APRI_SCHEDA_ARTICOLO:
                case CatalogoUtils.AZIONE_TIPO_ARTICOLO_IN_CARRELLO:
                case CatalogoUtils.AZIONE_TIPO_APRI_GALLERIA_ARTICOLO_CARRELLO: {
                    // Records whether this call opened the database, so the finally closes it only
                    // in that case.
                    boolean opened_db = false;
                    try {
                        opened_db = syncone.openDatabase();
                        String tablename = param.optString("tablename");
                        String gguidrecord = param.optString("gguidrecord");
                        // The table's metadata row is matched by name ignoring case, and the first
                        // match is used. A missing metadata row or record fails the action.
                        ContentValues tabella = Syncone.getFirst(syncone.modelForTable("so_tables", null, null, "tablename = ? COLLATE NOCASE", new String[]{tablename}));
                        ContentValues record = syncone.modelForTable(tablename, gguidrecord);
                        if (tabella == null || record == null) throw new Exception();
                        switch (azione_tipo) {
                            case CatalogoUtils.AZIONE_TIPO_APRI_SCHEDA_ARTICOLO: {
                                SynconeTable st = new SynconeTable(tabella);
                                // Opening the detail screen requires the user to hold the table's
                                // view permission, otherwise the action fails.
                                if (!syncone.isUserAllowed(st.getPermessiVisualizzazione())) throw new Exception();
                                DettaglioActivity.startActivityForEditing(activity, tablename, gguidrecord);
                                break;
                            }
                            case CatalogoUtils.AZIONE_TIPO_ARTICOLO_IN_CARRELLO: {
                                // the cart update runs onCompleted by itself
                                performCart(activity, syncone, param, tablename, gguidrecord, onCompleted);
                                completed = false;
                                break;
                            }
                            case CatalogoUtils.AZIONE_TIPO_APRI_GALLERIA_ARTICOLO_CARRELLO: {
                                ContentValues modulo_info = activity.getModuloInfo();
                                // The gallery popup needs the activity's module info, and a null
                                // value fails the action.
                                if (modulo_info == null) throw new Exception();
                                DataListItem item = CartPopupActivity.buildItem(activity, syncone, modulo_info, tabella, record);
                                // The popup gets the module's gguid, the item built from the
                                // record, and the catalogue's "gguidscriptqta" quantity script
                                // guid.
                                CartPopupActivity.startActivity(activity, tablename, modulo_info.getAsString("gguid"), item, true, activity.getCatalogo().getAsString("gguidscriptqta"));
                                break;
                            }
                        }
                        // Leaves the outer switch; the finally still runs here. Without this break
                        // the flow would fall into default and throw.
                        break;
                    } finally {
                        // Running in finally means the database is also closed when any of the
                        // checks above throws.
                        if (opened_db) syncone.closeDatabase();
                    }
                }
                default: {
                    // Unknown type codes are treated as failures.
                    throw new Exception();
                }
            }
        } catch (Exception ex) {
            // Catches every exception, including the bare ones thrown above, and gives onCompleted
            // to showError. The flag is cleared so the final check does not run it as well.
            activity.showError(onCompleted);
            completed = false;
        }
        if ((onCompleted != null) && completed) onCompleted.run();
        return null;
    }

    public static CatalogoActionsDialog perform(CatalogoActivity activity, ContentValues azione, Runnable onCompleted) {
        // The action row's "param" text is parsed into JSON. A null result becomes an empty object
        // inside the main perform.
        return perform(activity, CatalogoUtils.getAzioneTipo(azione), SynconeJSONUtils.parseJSONObject(azione.getAsString("param")), onCompleted);
    }

    public static void performCart(CatalogoActivity activity, Syncone syncone, JSONObject param, String tablename, String gguidrecord, final Runnable onCompleted) {
        // Wraps the single record guid in a one-element list.
        performCart(activity, syncone, param, tablename, Collections.singletonList(gguidrecord), onCompleted);
    }

    public static void performCart(CatalogoActivity activity, Syncone syncone, JSONObject param, String tablename, List<String> gguidrecordList, final Runnable onCompleted) {
        // The quantity script guid comes from the "gguidscript" key, and is empty when the key is
        // absent.
        performCart(activity, syncone, param.optString("gguidscript"), tablename, gguidrecordList, onCompleted);
    }

    /**
     * Picks the quantity script by priority: the explicit gguidscript first, then the catalogue's
     * "gguidscriptqta", then the cart info's own script together with its step. step stays 1
     * unless that last branch applies. With a non-blank script, the proposed quantities go to the
     * script; otherwise they are written to the cart directly.
     */
    public static void performCart(CatalogoActivity activity, Syncone syncone, String gguidscript, String tablename, List<String> gguidrecordList, final Runnable onCompleted) {
        String qtaScript;
        String script_name = null;
        double step = 1;

        if (StringUtils.isNotBlank(gguidscript)) {
            ContentValues script = syncone.modelForTable("so_scriptslua", gguidscript);
            if (script != null) script_name = script.getAsString("scriptname");
            // script_name stays null when the script row is missing, and the code is whatever
            // getScriptCode returns for that row.
            qtaScript = ScriptUtils.getScriptCode(script);
        } else if (StringUtils.isNotBlank(activity.getCatalogo().getAsString("gguidscriptqta"))) {
            ContentValues script = syncone.modelForTable("so_scriptslua", activity.getCatalogo().getAsString("gguidscriptqta"));
            if (script != null) script_name = script.getAsString("scriptname");
            qtaScript = ScriptUtils.getScriptCode(script);
        } else {
            if ((activity.getCartInfo() != null) && (activity.getCartInfo().hasQtaScript())) {
                // Only this branch changes the step from its default of 1.
                step = activity.getCartInfo().getQtaStep();
                qtaScript = activity.getCartInfo().getQtaScript();
            } else qtaScript = null;
        }

        Cart cart = CartManager.get().getCart(syncone, tablename);
        if (StringUtils.isNotBlank(qtaScript)) {
            List<Double> orderValues = new ArrayList<Double>();
            for (String gguidrecord : gguidrecordList) {
                // The proposed quantity is the current one plus step, clamped at zero. For
                // example, 2 with step 1 gives 3, and 0 with step -1 gives 0.
                orderValues.add(Math.max(0, cart.getItemQuantity(gguidrecord) + step));
            }
            // onCompleted is passed on to the script runner instead of being run here.
            CartUtils.runCartQtaScript(activity, syncone, activity, cart, script_name, qtaScript, gguidrecordList, null, orderValues, step, onCompleted);
        } else {
            for (String gguidrecord : gguidrecordList) {
                double new_qta = Math.max(0, cart.getItemQuantity(gguidrecord) + step);
                // Uses the same clamped formula as the script path, but writes each record
                // straight into the cart.
                cart.setItem(syncone, new Cart.Item(gguidrecord, null, new_qta));
            }
            // Runs once, after all records have been written.
            if (onCompleted != null) onCompleted.run();
        }
    }
}
