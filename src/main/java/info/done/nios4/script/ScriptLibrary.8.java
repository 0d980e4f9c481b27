package info.done.nios4.script;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lorenzostanco.utils.Request;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.editing.editor.CampoEditorSottotabellaActivity;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.home.HomeUtils;
import info.done.nios4.home.sidebar.SidebarFragment;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.User;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.moduli.cart.Cart;
import info.done.nios4.moduli.cart.CartManager;
import info.done.nios4.moduli.cart.CartPopupActivity;
import info.done.nios4.moduli.cataloghi.CatalogoActivity;
import info.done.nios4.moduli.cataloghi.utils.CatalogoUtils;
import info.done.nios4.moduli.common.DataListItem;
import info.done.nios4.moduli.html.NiosHtmlPopupActivity;
import info.done.nios4.utils.geo.GeoLocationDialogFragment;
import info.done.nios4.utils.nfc.NfcReaderActivity;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.nios4.welcome.LoginActivity;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeEvents;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeUsersProvider;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;

/*
 * Implementazione delle funzioni della libreria standard di Nios4,
 * quelle che sono disponibili automaticamente ai programmi Lua
 */
public final class ScriptLibrary {

    /**
     * Lua table exposed to scripts as the Nios4 standard library. Each key is a Lua function.
     * Functions that open a screen register this Program on EventBus and suspend the script with
     * yield until a result resumes it.
     */
    public static class Program extends LuaTable {

        /**
         * A per-instance id sent with intents and open events. It lets a screen opened by this
         * program address its reply to this instance and not to another running program.
         */
        private final String uid = UUID.randomUUID().toString();
        private final Script script;

        public interface Implementation {
            FragmentActivity getActivity();
            FragmentManager getOwnFragmentManager();
            ProgressOverlayUtil getProgressOverlay();
        }

        /**
         * implementation.get() is dereferenced right away, so the implementation must still be
         * reachable while the constructor runs. Later calls re-check it for null.
         */
        public Program(WeakReference<Implementation> implementation, final Syncone syncone, final Script script) {

            this.script = script;

            // The activity is held weakly so the Lua table does not keep it alive. Functions that
            // need it return NIL, an empty value or a default once it has been collected.
            final WeakReference<Context> contextWeakReference = new WeakReference<>(implementation.get().getActivity());
            // Inside the anonymous function classes, "this" is the function object. self is the
            // Program that gets registered on EventBus and whose uid travels with the intents.
            Program self = this;
            set("type", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    return LuaValue.valueOf(2);
                }
            });
            set("newdataform", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    Context context = contextWeakReference.get();
                    if (context != null) {
                        return new DataForm(new WeakReference<>(context), script);
                    } else {
                        return LuaValue.NIL;
                    }
                }
            });
            set("newformtable", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    Context context = contextWeakReference.get();
                    if (context != null) {
                        return new FormTable(new WeakReference<>(context), script);
                    } else {
                        return LuaValue.NIL;
                    }
                }
            });
            set("newxmldocument", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    return new XMLDocument(contextWeakReference, script);
                }
            });
            set("newfileinfo", new OneArgFunction() {
                @Override public LuaValue call(LuaValue path) {
                    return new FileInfo(path.tojstring());
                }
            });
            set("newhttprequest", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    return new HttpRequest(contextWeakReference, script);
                }
            });
            set("newemail", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    return new EMail(implementation, script);
                }
            });
            set("newemailv2", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    return new EmailV2(implementation, script);
                }
            });
            set("newnotification", new ZeroArgFunction() {
                // Both middle arguments are passed as null.
                @Override public LuaValue call() { return new Notification(syncone, null,
                        null, script); }
            });
            set("showdataview", new TwoArgFunction() {
                @Override public LuaValue call(LuaValue tableName, LuaValue gguid) {
                    Context context = contextWeakReference.get();
                    if (context != null) {
                        // Registration and activity start run on the UI thread. Registering before
                        // startActivity lets a reply posted by the opened screen reach this
                        // program.
                        script.runOnUiThread(() -> {
                            EventBus.getDefault().register(self);
                            // A blank gguid opens the form for a new record in tableName. Any
                            // other value opens the existing record for editing.
                            boolean isRecordNotExist = StringUtils.isBlank(gguid.tojstring());
                            Intent intent = isRecordNotExist ? DettaglioActivity.buildIntentForNew(context,
                                    tableName.tojstring(), null, null) : DettaglioActivity.buildIntentForEditing(
                                    context, tableName.tojstring(), gguid.tojstring());
                            // This function sends the uid under the extra key "dataViewUID". The
                            // other screen-opening functions use "programUID".
                            context.startActivity(intent.putExtra("dataViewUID", self.uid));
                        });
                        // The script is suspended only when the context was available. Otherwise
                        // the call returns NIL at once.
                        script.yield();
                    }
                    return LuaValue.NIL;
                }
            });
            set("showgalleryitem", new VarArgFunction() {
                @Override public Varargs invoke(final Varargs args) {

                    // Lua arguments are 1-based. Missing ones come through as the string form of
                    // nil.
                    String modelloGguid = args.tojstring(1);
                    String tableName = args.tojstring(2);
                    String moduleGguid = args.tojstring(3);
                    String buyLabel = args.tojstring(4);

                    Context context = contextWeakReference.get();
                    if (context != null) {

                        // Cerca modulo, tabella e modello
                        ContentValues module = HomeUtils.findModulo(context, moduleGguid);
                        // The table name is matched case-insensitively against so_tables. Only the
                        // first matching row is used.
                        ContentValues tableRecord = Syncone.getFirst(syncone.modelForTable("so_tables",
                                null, null, "tablename = ? COLLATE NOCASE",
                                new String[] { tableName }));

                        ContentValues modelRecord = syncone.modelForTable(tableName, modelloGguid);
                        // Module, table and model must all be found. If any is missing, no popup
                        // opens, the script is not suspended and NIL is returned.
                        if (module != null && tableRecord != null && modelRecord != null) {
                            script.runOnUiThread(() -> {
                                EventBus.getDefault().register(self);

                                // Crea item
                                DataListItem dataListItem = CartPopupActivity.buildItem(context, syncone,
                                        module, tableRecord, modelRecord);

                                // Mostra la finestra popup del carrello
                                Intent cartContainerIntent = CartPopupActivity.buildIntent(context, tableName,
                                        module.getAsString("gguid"), dataListItem, false, buyLabel);
                                context.startActivity(cartContainerIntent
                                        .putExtra("programUID", self.uid));

                            });

                            // Attendi dati (continua-resume())
                            script.yield();
                        }
                    }
                    return LuaValue.NIL;
                }
            });
            set("showpdffromsection", new ThreeArgFunction() {
                @Override public LuaValue call(LuaValue catGguid, LuaValue moduleGguid, LuaValue pageGguid) {
                    Context context = contextWeakReference.get();
                    FragmentActivity activity = implementation.get() != null
                            ? implementation.get().getActivity() : null;
                    // Both the weak context and a live implementation activity are required.
                    // Otherwise nothing happens.
                    if (context != null && activity != null) {

                        // Cerca modulo, catalogo e pagina
                        ContentValues module = HomeUtils.findModulo(context, moduleGguid.tojstring());
                        if (module == null)
                            return LuaValue.NIL;

                        // The catalog must be among those visible for the module. A gguid that
                        // exists but is not visible is treated as not found and aborts with NIL.
                        List<ContentValues> cats = CatalogoUtils.getCataloghiVisibili(syncone,
                                module.getAsString("gguid"), false, 0);
                        ContentValues cat = ScriptLibraryUtils.findRecordWithGGUID(cats, catGguid.tojstring());
                        if (cat == null)
                            return LuaValue.NIL;
                        ContentValues page = null;
                        // The page is optional. A blank page gguid opens the catalog with no page.
                        // A non-blank gguid that matches no visible page aborts the whole call.
                        if (StringUtils.isNotBlank(pageGguid.tojstring())) {
                            List<ContentValues> pages = CatalogoUtils.getPagineVisibili(syncone, cat.getAsString("gguid"));
                            page = ScriptLibraryUtils.findRecordWithGGUID(pages, pageGguid.tojstring());
                            if (page == null)
                                return LuaValue.NIL;
                        }

                        // Naviga direttamente all'activity dei cataloghi
                        ContentValues finalPage = page;
                        script.runOnUiThread(() ->
                                CatalogoActivity.startActivity(context, cat.getAsString("gguid"),
                                        finalPage != null ? finalPage.getAsString("gguid") : null,
                                        module.getAsString("gguid")));
                    }
                    return LuaValue.NIL;
                }
            });
            set("opensection", new OneArgFunction() {
                @Override public LuaValue call(final LuaValue moduleGguid) {
                    Context context = contextWeakReference.get();
                    FragmentActivity activity = implementation.get() != null
                            ? implementation.get().getActivity() : null;
                    if (context != null && activity != null) {

                        // Cerca modulo
                        ContentValues module = HomeUtils.findModulo(context, moduleGguid.tojstring());
                        if (module == null)
                            return LuaValue.NIL;

                        // Naviga tramite la sidebar della home
                        if (!(activity instanceof HomeActivity))
                            return LuaValue.NIL;

                        SidebarFragment sidebarFragment = ((HomeActivity) activity).getSidebarFragment();
                        if (sidebarFragment != null)
                            sidebarFragment.selectModulo(module.getAsString("gguid"), false, 0);
                    }
                    return LuaValue.NIL;
                }
            });
            set("refreshsection", new OneArgFunction() {
                @Override public LuaValue call(final LuaValue table) {

                    // Notifica l'aggiornamento della tabella tramite EventBus
                    script.runOnUiThread(() -> {
                        SynconeEvents.DidUpdate msg = new SynconeEvents.DidUpdate();
                        msg.getTablesNames().add(table.tojstring());
                        EventBus.getDefault().post(msg);
                    });

                    return LuaValue.NIL;
                }
            });

            set("getusername", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    if (syncone != null) {
                        // A blank or missing username yields NIL, not an empty string.
                        String username = syncone.getUserInfo().getAsString("username");
                        if (StringUtils.isNotBlank(username))
                            return LuaValue.valueOf(username);
                    }
                    return LuaValue.NIL;
                }
            });
            set("getusercategory", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    if (syncone != null) {
                        return LuaValue.valueOf(syncone.getUserPermission());
                    }
                    return LuaValue.NIL;
                }
            });
            set("getuserid", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    if (syncone != null) {
                        Integer userId = syncone.getUserInfo().getAsInteger("id");
                        if (userId != null)
                            return LuaValue.valueOf(userId);
                    }
                    return LuaValue.NIL;
                }
            });
            set("getstringuserid", new ZeroArgFunction() {
                // Same id as getuserid, but as a string. It returns "" and not NIL when there is
                // no id, so scripts can concatenate it directly.
                @Override public LuaValue call() {
                    if (syncone != null) {
                        Integer userId = syncone.getUserInfo().getAsInteger("id");
                        if (userId != null)
                            return LuaValue.valueOf(String.valueOf(userId));
                    }
                    return LuaValue.valueOf("");
                }
            });
            set("getownerid", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    // With no syncone or no owner, getownerid returns 0 and getownerusername
                    // returns "".
                    if (syncone != null && syncone.getDatabase().owner != null)
                        return LuaValue.valueOf(syncone.getDatabase().owner.id);
                    return LuaValue.valueOf(0);
                }
            });
            set("getownerusername", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    if (syncone != null && syncone.getDatabase().owner != null) {
                        return LuaValue.valueOf(syncone.getDatabase().owner.email);
                    }
                    return LuaValue.valueOf("");
                }
            });
            set("listlocalusers", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    if (syncone != null) {
                        LuaTable table = new LuaTable();
                        // Only rows with eli = 0 are listed. The result is a Lua sequence starting
                        // at index 1, e.g. two rows give keys 1 and 2.
                        List<ContentValues> items = syncone.modelForTable("so_local_users",
                                new String[] { "username" }, null, "eli = 0", null);
                        for (int i = 0; i < items.size(); i++) {
                            table.set(i + 1, LuaValue.valueOf(items.get(i).getAsString("username")));
                        }
                        return table;
                    }
                    return LuaValue.NIL;
                }
            });
            set("listnamedatabases", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    Context context = contextWeakReference.get();
                    if (context != null) {
                        LuaTable table = new LuaTable();
                        int i = 1;
                        // Entries are numbered from 1 in the iteration order of the returned map's
                        // values.
                        for (info.done.nios4.master.Database database: DatabaseManager.getDatabasesWithSeedFilter(context).values()) {
                            table.set(i++, LuaValue.valueOf(database.name));
                        }
                        return table;
                    }
                    return LuaValue.NIL;
                }
            });
            set("listpathdatabases", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    Context context = contextWeakReference.get();
                    if (context != null) {
                        LuaTable table = new LuaTable();
                        int i = 1;
                        for (info.done.nios4.master.Database database: DatabaseManager.getDatabasesWithSeedFilter(context).values()) {
                            // Each entry is the absolute path Android assigns to the database's
                            // file name under the app's database directory.
                            table.set(i++, LuaValue.valueOf(context.getDatabasePath(database
                                    .syncone(context).getDatabaseFileName())
                                    .getAbsolutePath()));
                        }
                        return table;
                    }
                    return LuaValue.NIL;
                }
            });
            set("usertoken", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    Context context = contextWeakReference.get();
                    if (context != null) {
                        User user = UserLoginManager.getUser(context);
                        if (user != null)
                            return LuaValue.valueOf(user.token);
                    }
                    return LuaValue.NIL;
                }
            });
            set("useradmin", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    Context context = contextWeakReference.get();
                    if (context != null) {
                        info.done.nios4.master.Database db = DatabaseManager.getCurrentDatabase(context);
                        if (db != null) {
                            // The admin flag of the currently selected database. NIL when there is
                            // none.
                            return LuaValue.valueOf(db.admin);
                        }
                    }
                    return LuaValue.NIL;
                }
            });
            set("usereasy", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    if (syncone != null) {
                        JSONObject params = syncone.getUserParamsOrEmpty();
                        // The "easy" flag is read from the user params, which default to an empty
                        // object.
                        return LuaValue.valueOf(SynconeJSONUtils.optTruthy(params, "easy"));
                    }
                    return LuaValue.NIL;
                }
            });
            set("useranonymous", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    Context context = contextWeakReference.get();
                    if (context != null) {
                        return LuaValue.valueOf(UserLoginManager.isAnonymous(context));
                    }
                    return LuaValue.NIL;
                }
            });
            set("userdisplayname", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    if (syncone != null) {
                        // A missing display_name gives "" and not NIL. NIL only when there is no
                        // syncone.
                        return LuaValue.valueOf(syncone.getUserParamsOrEmpty().optString("display_name", ""));
                    }
                    return LuaValue.NIL;
                }
            });
            set("userinitials", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    if (syncone != null) {
                        return LuaValue.valueOf(syncone.getUserParamsOrEmpty().optString("initials", ""));
                    }
                    return LuaValue.NIL;
                }
            });

            set("newdatauser", new OneArgFunction() {
                @Override public LuaValue call(LuaValue email) {
                    SynconeUsersProvider.User user = SynconeUsersProvider.getUserByEmail(syncone, email.tojstring());
                    // NIL when no user matches the given email.
                    return user != null ? new DataUser(user) : LuaValue.NIL;
                }
            });

            set("searchdatauser", new OneArgFunction() {
                @Override public LuaValue call(LuaValue label) {
                    SynconeUsersProvider.User user = SynconeUsersProvider.getUserByLabel(syncone, label.tojstring());
                    // NIL when no user matches the given label.
                    return user != null ? new DataUser(user) : LuaValue.NIL;
                }
            });

            set("isallowed", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue uid) {
                    // The Lua number is truncated to a long before the permission check.
                    return LuaValue.valueOf(syncone.isUserAllowed(uid.tolong()));
                }
            });

            set("isallowedcategory", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue categoryFlags, LuaValue categorie) {
                    // True when the two bitmasks share at least one bit. For example, 6 & 3 = 2
                    // gives true, and 4 & 3 = 0 gives false.
                    return LuaValue.valueOf((categoryFlags.tolong() & categorie.tolong()) != 0);
                }
            });

            set("showlogin", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    Context context = contextWeakReference.get();
                    if (context != null) {
                        Intent intent = new Intent(context, LoginActivity.class);
                        // Starts the login screen without suspending the script. Nothing the login
                        // produces is returned.
                        context.startActivity(intent);
                    }
                    return LuaValue.NIL;
                }
            });
            set("openurl", new OneArgFunction() {
                @Override public LuaValue call(LuaValue urlstring) {
                    Context context = contextWeakReference.get();
                    if (context != null) {
                        // The string is handed to Android as an ACTION_VIEW URI. The app
                        // registered for that scheme handles it.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlstring.tojstring()));
                        context.startActivity(intent);
                    }
                    return LuaValue.NIL;
                }
            });
            set("webrequest", new TwoArgFunction() {
                @Override public LuaValue call(LuaValue urlstring, LuaValue datastring) {
                    try {
                        // A nil data argument makes a GET with no body. Any other value, even an
                        // empty string, makes a POST with that body.
                        String data = datastring.isnil() ? null : datastring.tojstring();
                        // The request is synchronous and blocks the script's thread until it
                        // completes.
                        String result = Request.requestStringSync(urlstring.tojstring(),
                                null, data == null ? "GET" : "POST", data);
                        return LuaValue.valueOf(result);
                    } catch (IOException e) {
                        // An IOException returns "", so scripts cannot tell a failed request from
                        // an empty response.
                        return LuaValue.valueOf("");
                    }
                }
            });

            set("geocoding", new OneArgFunction() {
                @Override public LuaValue call(LuaValue address) {
                    Context context = contextWeakReference.get();
                    if (context != null) {
                        try {

                            // Esegui la richiesta
                            JSONArray positions = requestGeocodingSync(context, syncone, address.tojstring());
                            // Each result becomes the list {formatted, lat, lng}. A missing
                            // formatted gives "", missing coordinates give 0. A missing "location"
                            // object throws and the whole call returns an empty list.
                            LuaValue[] values = new LuaValue[positions.length()];

                            // Aggiungi i risultati
                            for (int i = 0; i < positions.length(); i++) {
                                JSONObject position = positions.getJSONObject(i);
                                values[i] = LuaValue.listOf(new LuaValue[]{
                                        LuaValue.valueOf(position.optString("formatted", "")),
                                        LuaValue.valueOf(position.getJSONObject("location").optDouble("lat", 0)),
                                        LuaValue.valueOf(position.getJSONObject("location").optDouble("lng", 0)),
                                });
                            }

                            return LuaValue.listOf(values);

                        } catch (Exception e) {
                            // Any failure during the request or parsing gives an empty list, never
                            // an error in the script.
                            return LuaValue.listOf(LuaValue.NOVALS);
                        }
                    }

                    return LuaValue.listOf(LuaValue.NOVALS);
                }
            });

            set("geocodingreverse", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue latitudine, LuaValue longitudine) {
                    Context context = contextWeakReference.get();
                    if (context != null) {
                        try {

                            // Esegui la richiesta
                            JSONArray positions = requestGeocodingSync(context, syncone,
                                    latitudine.todouble(), longitudine.todouble());
                            // Reverse geocoding returns only the formatted address strings, one
                            // per result.
                            LuaValue[] values = new LuaValue[positions.length()];

                            // Aggiungi i risultati
                            for (int i = 0; i < positions.length(); i++) {
                                JSONObject position = positions.getJSONObject(i);
                                values[i] = LuaValue.valueOf(position.optString("formatted", ""));
                            }

                            return LuaValue.listOf(values);

                        } catch (Exception e) {
                            return LuaValue.listOf(LuaValue.NOVALS);
                        }
                    }

                    return LuaValue.listOf(LuaValue.NOVALS);
                }
            });

            set("geolocation", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    // The context is cast to FragmentActivity because the dialog needs its support
                    // fragment manager.
                    FragmentActivity activity = (FragmentActivity) contextWeakReference.get();
                    if (activity != null) {
                        script.runOnUiThread(() -> {
                            EventBus.getDefault().register(self);
                            GeoLocationDialogFragment df = GeoLocationDialogFragment.newInstance();
                            df.show(activity.getSupportFragmentManager(), null);
                        });

                        // Attende il risultato
                        LuaValue geodata = script.yield().arg(1);
                        if (geodata.istable())
                            return geodata;
                    }
                    return LuaValue.listOf(new LuaValue[]{ LuaValue.ZERO, LuaValue.ZERO, LuaValue.ZERO });
                }
            });

            set("newsubscript", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue gguid) {
                    // Reperisce il model dello script
                    ContentValues model = syncone.modelForTable("so_scriptslua", gguid.tojstring());
                    if (model != null) {
                        // Costruisce lo script relativo
                        return new SubScript(ScriptUtils.buildScript(implementation.get(), syncone, model), script);
                    } else {
                        return null;
                    }
                }
            });

            set("showwarning", new OneArgFunction() {
                @Override public LuaValue call(LuaValue arg) {
                    // showwarning, showconfirm and showerror all call the same helper with the
                    // same arguments, so here they behave identically.
                    return ScriptLibraryUtils.showMessage(new WeakReference<>(contextWeakReference.get()), script, arg);
                }
            });
            set("showconfirm", new OneArgFunction() {
                @Override public LuaValue call(LuaValue arg) {
                    return ScriptLibraryUtils.showMessage(new WeakReference<>(contextWeakReference.get()), script, arg);
                }
            });
            set("showerror", new OneArgFunction() {
                @Override public LuaValue call(LuaValue arg) {
                    return ScriptLibraryUtils.showMessage(new WeakReference<>(contextWeakReference.get()), script, arg);
                }
            });
            set("forcesync", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    // This only sets a flag on the script. No sync is started by this call.
                    script.setCustomFlag("forcesync", true);
                    return LuaValue.NIL;
                }
            });
            set("showinputbox", new ThreeArgFunction() {
                @Override
                public LuaValue call(LuaValue title, LuaValue prompt, LuaValue multiline) {
                    final Script currentScript = script;

                    // The dialog is shown on the UI thread while the script thread blocks in
                    // yield. The callback resumes the script with the typed text.
                    script.runOnUiThread(() -> {

                        FragmentActivity activity = (FragmentActivity) contextWeakReference.get();
                        if (activity != null) {
                            ScriptLibraryUtils.showPrompt(activity, title.tojstring(), prompt.tojstring(),
                                    ScriptLibraryUtils.isTruthy(multiline), text ->
                                            currentScript.resume(LuaValue.varargsOf(new LuaValue[]{ LuaValue.valueOf(text) })));
                        } else {
                            // Without an activity the script is resumed at once with "", so yield
                            // does not wait forever.
                            currentScript.resume(LuaValue.varargsOf(new LuaValue[]{ LuaValue.valueOf("") }));
                        }
                    });

                    // The value passed to resume becomes the function's return value.
                    return script.yield().arg(1);
                }
            });
            set("showmessagebox", new ThreeArgFunction() {
                @Override
                public LuaValue call(LuaValue title, LuaValue buttonsId, LuaValue iconId) {
                    final Script currentScript = script;

                    script.runOnUiThread(() -> {

                        FragmentActivity activity = (FragmentActivity) contextWeakReference.get();
                        if (activity != null) {
                            ScriptLibraryUtils.showMessageBox(activity, title.tojstring(),
                                    buttonsId.toint(), iconId.toint(), key ->
                                            currentScript.resume(LuaValue.varargsOf(new LuaValue[]{ LuaValue.valueOf(key.intValue()) })));
                        } else {
                            currentScript.resume(LuaValue.varargsOf(new LuaValue[]{ LuaValue.valueOf(0) }));
                        }
                    });

                    return script.yield().arg(1);
                }
            });
            set("showhtml", new ThreeArgFunction() {
                @Override public LuaValue call(LuaValue title, LuaValue htmlContatList, LuaValue htmlContent) {
                    Context context = contextWeakReference.get();
                    if (context != null) {

                        script.runOnUiThread(() -> {

                            EventBus.getDefault().register(self);

                            // Memorizza i dati di apertura
                            NiosHtmlPopupActivity.OpenEvent eventData = new NiosHtmlPopupActivity.
                                    OpenEvent(title.tojstring(), htmlContent.tojstring(), self.uid);
                            // The open data is posted sticky because the popup is created after
                            // the post. A sticky event is still delivered when the popup
                            // registers.
                            EventBus.getDefault().postSticky(eventData);

                            // Apri l'interfaccia richiesta
                            Intent intent = new Intent(context, NiosHtmlPopupActivity.class);
                            context.startActivity(intent.putExtra("programUID", self.uid));
                        });

                        // The script stays suspended until something resumes it for this program.
                        script.yield();
                    }
                    return LuaValue.NIL;
                }
            });
            set("refreshpresentation", new OneArgFunction() {
                @Override public LuaValue call(LuaValue uuid) {
                    // The popup is addressed by the uuid the script passes in. The same applies to
                    // dismisspresentation.
                    NiosHtmlPopupActivity.RefreshEvent eventData = new NiosHtmlPopupActivity.
                            RefreshEvent(uuid.tojstring());

                    EventBus.getDefault().post(eventData);
                    return LuaValue.NIL;
                }
            });
            set("dismisspresentation", new OneArgFunction() {
                @Override public LuaValue call(LuaValue uuid) {
                    NiosHtmlPopupActivity.CloseEvent eventData = new NiosHtmlPopupActivity.
                            CloseEvent(uuid.tojstring());

                    EventBus.getDefault().post(eventData);
                    return LuaValue.NIL;
                }
            });
            set("readnfc", new ZeroArgFunction() {
                @Override
                public LuaValue call() {

                    Context context = contextWeakReference.get();
                    if (context != null) {

                        script.runOnUiThread(() -> {
                            // The NFC screen is told this program's uid. The script gets back the
                            // first value the reader resumes it with.
                            EventBus.getDefault().register(self);
                            context.startActivity(new Intent(context,
                                    NfcReaderActivity.class).putExtra("programUID", self.uid));
                        });

                        // Attende il risultato
                        return script.yield().arg(1);
                    }

                    // Returned only when the context is gone. The script is not suspended in that
                    // case.
                    return LuaValue.listOf(LuaValue.NOVALS);
                }
            });
            set("showsubtable", new ThreeArgFunction() {
                @Override
                public LuaValue call(LuaValue tableName, LuaValue fieldName, LuaValue otherTableFieldName) {
                    Context context = contextWeakReference.get();
                    if (context != null) {

                        // The subtable field is looked up case-insensitively by table and field
                        // name. If it is not found, nothing opens and an empty list is returned.
                        ContentValues fieldModel = Syncone.getFirst(syncone.modelForTable("so_fields",
                                null, null, "tablename = ? COLLATE NOCASE AND fieldname = ? COLLATE NOCASE",
                                new String[]{ tableName.tojstring(), fieldName.tojstring() }));

                        if (fieldModel != null) {
                            SynconeCampo subtableField = new SynconeCampo(fieldModel);

                            // The "ntab" parameter of the subtable field names the linked table.
                            // The second field is optional and is passed as null when not found.
                            ContentValues otherFieldModel = Syncone.getFirst(syncone.modelForTable("so_fields",
                                    null, null, "tablename = ? COLLATE NOCASE AND fieldname = ? COLLATE NOCASE",
                                    new String[]{
                                            subtableField.getJsonParametriOrEmpty().optString("ntab"),
                                            otherTableFieldName.tojstring()
                                    }));

                            Intent intent = new Intent(context, CampoEditorSottotabellaActivity.class);

                            script.runOnUiThread(() -> {
                                EventBus.getDefault().register(self);
                                // As with showhtml, the open data is posted sticky before the
                                // editor starts, so the editor can read it after it registers.
                                EventBus.getDefault().postSticky(new CampoEditorSottotabellaActivity.OpenEvent(
                                        subtableField, otherFieldModel != null ? new SynconeCampo(otherFieldModel) : null,
                                        self.uid));

                                context.startActivity(intent.putExtra("programUID", self.uid));
                            });

                            return script.yield().arg(1);
                        }
                    }
                    return LuaValue.listOf(LuaValue.NOVALS);
                }
            });
            set("getcarttable", new OneArgFunction() {
                @Override public LuaValue call(final LuaValue cartName) {
                    // Wraps the named cart from CartManager.
                    return new CartTable(syncone, CartManager.get().getCart(syncone, cartName.tojstring()));
                }
            });
            set("insertcart", new VarArgFunction() {
                @Override public Varargs invoke(final Varargs args) {

                    String cartName = args.tojstring(1);
                    String value1 = args.tojstring(2);
                    String value2 = args.tojstring(3);
                    double quantity = args.todouble(4);

                    // Calls with a blank cart name, a blank first value or a quantity of 0 or less
                    // are ignored. A missing or non-numeric quantity converts to 0 and is ignored
                    // too.
                    if (StringUtils.isNotBlank(cartName)
                            && StringUtils.isNotBlank(value1) && quantity > 0) {

                        Cart cart = CartManager.get().getCart(syncone, cartName);
                        cart.addItem(syncone, new Cart.Item(value1, value2, quantity));
                    }

                    return LuaValue.NIL;
                }
            });
            set("getparam", new OneArgFunction() {
                @Override public LuaValue call(LuaValue name) {
                    // Params live in static ScriptLibrary storage, not in this Program instance.
                    // An unknown name gives NIL.
                    LuaValue value = ScriptLibrary.getParam(name.tojstring());
                    return value != null ? value : LuaValue.NIL;
                }
            });
            set("setparam", new TwoArgFunction() {
                @Override public LuaValue call(LuaValue name, LuaValue value) {
                    ScriptLibrary.setParam(name.tojstring(), value);
                    return LuaValue.NIL;
                }
            });
            set("clearparam", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    // Clears every param, not one by name.
                    ScriptLibrary.clearParams();
                    return LuaValue.NIL;
                }
            });

        }
    }

    public static class FileInfo extends LuaTable {
        public FileInfo(String filePath) {
            set("name", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    // Returns the last segment of the path, accepting both separators. For
                    // example, "/a/b/c.txt" gives "c.txt".
                    return LuaValue.valueOf(FilenameUtils.getName(filePath));
                }
            });
            set("dimension", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    return LuaValue.valueOf(0);
                }
            });
            set("convertfiletobase64", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    return LuaValue.valueOf("");
                }
            });
            set("convertfiletobase64zip", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    return LuaValue.valueOf("");
                }
            });
        }
    }

}
