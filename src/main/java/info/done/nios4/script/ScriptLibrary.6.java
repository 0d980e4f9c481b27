package info.done.nios4.script;
import android.content.ContentValues;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import info.done.nios4.editing.ContatoriUtils;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.utils.sql.SQLUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeContatore;
import info.done.syncone.SynconeCostantiProvider;
import info.done.syncone.SynconeElencoProvider;
import info.done.syncone.SynconeFileManager;
import info.done.syncone.SynconeUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;

public final class ScriptLibrary {

    /**
     * Lua table wrapping a single SynconeCampo. setvalue is given the script so the field update
     * can use it.
     */
    public static class DataField extends LuaTable {

        public DataField(final SynconeCampo field, final Script script) {
            set("getvalue", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return ScriptLibraryUtils.getFieldValue(field);
                }
            });

            set("setvalue", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    return ScriptLibraryUtils.setFieldValue(field, arg, script);
                }
            });

            set("type", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return LuaValue.valueOf(field.getTipoCampo());
                }
            });

            set("name", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return LuaValue.valueOf(field.getNomeCampo());
                }
            });
        }
    }

    /**
     * Lua table of database functions bound to one Syncone instance. Functions that need the UI
     * reach it through the weak reference and fail or return "" once it has been cleared.
     */
    public static class Database extends LuaTable {

        private SynconeFileManager.FileCallback fileCallbackReference = null;

        public Database(final WeakReference<Program.Implementation> impl, final Syncone syncone, final Script script) {

            set("list_getvalues", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    // Lists are matched by name ignoring case, and only the first match is used.
                    final ContentValues modellolist = Syncone.getFirst(syncone.modelForTable("so_lists", null, null,
                            "listname = ? COLLATE NOCASE", new String[]{arg.tojstring()}));
                    final List<SynconeElencoProvider.Item> items = SynconeElencoProvider.listForElencoRecord(modellolist);
                    // An unknown list yields nil rather than an empty table. Values are returned
                    // as a Lua list indexed from 1.
                    if (items != null) {
                        LuaValue[] values = new LuaValue[items.size()];
                        for (int i = 0; i < items.size(); i++) {
                            values[i] = LuaValue.valueOf(items.get(i).getValue());
                        }
                        return LuaValue.listOf(values);
                    }
                    return LuaValue.NIL;
                }
            });

            set("list_addvalue", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue arg1, LuaValue arg2) {
                    final ContentValues modellolist = Syncone.getFirst(syncone.modelForTable("so_lists", null, null,
                            "listname = ? COLLATE NOCASE", new String[]{arg1.tojstring()}));
                    // Nothing is written when the list does not exist, has no listvalue, or its
                    // listvalue is not valid JSON.
                    if (modellolist != null && modellolist.containsKey("listvalue") == true) {
                        try {
                            final JSONArray currentlistvalues = new JSONArray(modellolist.getAsString("listvalue"));
                            boolean exists = false;
                            for (int i = 0; i < currentlistvalues.length(); i++) {
                                try {
                                    final JSONObject tmp = currentlistvalues.getJSONObject(i);
                                    // Matching is exact and case-sensitive on the "v" entry. A
                                    // value already present is not added twice.
                                    if (StringUtils.equals(tmp.optString("v"), arg2.tojstring()) == true) {
                                        exists = true;
                                        break;
                                    }
                                } catch (JSONException ignore) {
                                }
                            }
                            if (exists == false) {
                                final JSONObject valobj = new JSONObject() {{
                                    putOpt("v", arg2.tojstring());
                                    // New entries are stored with c set to -1.
                                    putOpt("c", -1);
                                }};
                                currentlistvalues.put(valobj);
                                modellolist.put("listvalue", currentlistvalues.toString());
                                syncone.updateRecords("so_lists", Collections.singletonList(modellolist));
                                // Sync is flagged only when a value was actually appended.
                                syncone.flagAutoSync();
                            }
                        } catch (JSONException ignore) {
                        }
                    }
                    return LuaValue.NIL;
                }
            });

            set("subtable_addpairing", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    boolean ret = true;

                    final String tablename = args.tojstring(1);
                    final String fieldname = args.tojstring(2);
                    final ContentValues field = Syncone.getFirst(syncone.modelForTable("so_fields", new String[]{"gguid",
                            "param"}, null, "tablename = ? COLLATE NOCASE AND " +
                            "fieldname = ? COLLATE NOCASE", new String[]{tablename, fieldname}));
                    if (field != null) {
                        JSONObject param;
                        try {
                            // A missing or unparsable param starts from an empty object. The
                            // stored param is then replaced by one holding only the new key.
                            param = new JSONObject(field.getAsString("param"));
                        } catch (JSONException e) {
                            param = new JSONObject();
                        }
                        String to = args.tojstring(4);
                        // Normalises TO into a bracketed list unless it is already wrapped. For
                        // example, "a,b" becomes "[a,b]", "[a" becomes "[a]", and "{x}" is left
                        // unchanged. This happens before the duplicate check, so "x" and "[x]"
                        // count as the same pairing.
                        if (to.substring(0, 1).equals("[") == false && to.substring(0, 1).equals("{") == false) {
                            to = "[" + to;
                        }
                        int l = to.length();
                        if (to.substring(l - 1, l).equals("]") == false && to.substring(l - 1, l).equals("}") == false) {
                            to = to + "]";
                        }
                        JSONArray abbi;
                        try {
                            abbi = param.getJSONArray("ABBI");
                        } catch (JSONException e) {
                            abbi = new JSONArray();
                            try {
                                param.put("ABBI", abbi);
                            } catch (JSONException ignore) {
                            }
                        }
                        final String from = args.tojstring(3);
                        boolean present = false;
                        for (int i = 0; i < abbi.length(); i++) {
                            JSONObject abbo = abbi.optJSONObject(i);
                            // A pairing counts as present only when both FROM and TO match
                            // ignoring case. Entries that are not JSON objects are skipped.
                            if (abbo != null && abbo.optString("FROM", "").equalsIgnoreCase(from) == true && abbo.optString("TO").equalsIgnoreCase(to) == true) {
                                present = true;
                                break;
                            }
                        }
                        // openDatabase reports whether this call opened the connection. Only in
                        // that case is it closed, so a connection opened by an outer caller stays
                        // open.
                        final boolean opened = syncone.openDatabase();
                        try {
                            // When the pairing already exists nothing is written and the call
                            // still returns true, so repeated calls with the same pairing are
                            // harmless.
                            if (present == false) {
                                JSONObject metto = new JSONObject();
                                metto.put("FROM", from);
                                metto.put("TO", to);
                                // abbi is the same array object held inside param, either read
                                // from it or put into it above. Appending here is therefore what
                                // puts the new pairing into the param string written below.
                                abbi.put(metto);
                                final ContentValues modelsubtable = new ContentValues();
                                modelsubtable.put("tid", SynconeUtils.getTidNow());
                                modelsubtable.put("ut", syncone.getUserInfo().getAsString("username"));
                                modelsubtable.put("param", param.toString());
                                // This writes straight to SQLite instead of going through
                                // updateRecords, so tid and ut are set by hand. The result is
                                // false when no so_fields row has this gguid.
                                int cnt = syncone.getSQLiteDatabase().update("so_fields", modelsubtable, "gguid = ?", new String[]{
                                        field.getAsString("gguid")
                                });
                                ret = cnt > 0 ? true : false;
                            }
                        } catch (Exception e) {
                            ret = false;
                        } finally {
                            if (opened == true) {
                                syncone.closeDatabase();
                            }
                        }
                    }
                    return LuaValue.valueOf(ret);
                }
            });

            set("subtable_tablename", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    boolean ret = true;

                    final String tablename = args.tojstring(1);
                    final String fieldname = args.tojstring(2);
                    final String subtablename = args.tojstring(3);

                    final ContentValues field = Syncone.getFirst(syncone.modelForTable("so_fields", new String[]{"gguid",
                                    "param"}, null, "tablename = ? COLLATE NOCASE AND " +
                                    "fieldname = ? COLLATE NOCASE",
                            new String[]{tablename, fieldname}));
                    if (field != null) {
                        JSONObject param;
                        try {
                            param = new JSONObject(field.getAsString("param"));
                        } catch (JSONException e) {
                            param = new JSONObject();
                        }
                        final boolean opened = syncone.openDatabase();
                        try {
                            // Any previous ntab value is overwritten.
                            param.put("ntab", subtablename);
                            final ContentValues modelsubtable = new ContentValues();
                            modelsubtable.put("tid", SynconeUtils.getTidNow());
                            modelsubtable.put("ut", syncone.getUserInfo().getAsString("username"));
                            modelsubtable.put("param", param.toString());
                            int cnt = syncone.getSQLiteDatabase().update("so_fields", modelsubtable, "gguid = ?", new String[]{
                                    field.getAsString("gguid")
                            });
                            ret = cnt > 0 ? true : false;
                        } catch (Exception e) {
                            ret = false;
                        } finally {
                            if (opened == true) {
                                syncone.closeDatabase();
                            }
                        }
                    }
                    return LuaValue.valueOf(ret);
                }
            });

            set("newdatafield", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // This field is not bound to any table or row, so its value lives only in the
                    // returned object.
                    SynconeCampo s = new SynconeCampo("c", 0, "", null, null);
                    return new DataField(s, script);
                }
            });

            set("viewcolumn", new ThreeArgFunction() {
                @Override
                public LuaValue call(LuaValue arg1, LuaValue arg2, LuaValue arg3) {
                    boolean ret = true;

                    final boolean opened = syncone.openDatabase();
                    try {
                        ContentValues field = new ContentValues();
                        field.put("tid", SynconeUtils.getTidNow());
                        field.put("ut", syncone.getUserInfo().getAsString("username"));
                        // Every so_fields row matching the table and field name, ignoring case, is
                        // updated. The flag follows Lua truthiness, so only nil and false turn it
                        // off.
                        field.put("viewcolumn", ScriptLibraryUtils.isTruthy(arg3));
                        syncone.getSQLiteDatabase().update("so_fields", field,
                                "tablename = ? COLLATE NOCASE AND fieldname = ? COLLATE NOCASE",
                                new String[]{arg1.tojstring(), arg2.tojstring()});
                    } catch (Exception e) {
                        ret = false;
                    } finally {
                        if (opened == true) {
                            syncone.closeDatabase();
                        }
                    }
                    return LuaValue.valueOf(ret);
                }
            });

            set("newdatarow", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    final Map<String, ContentValues> flds = getTableFieldsByName(syncone, arg.tojstring());
                    final List<ContentValues> lflds = new ArrayList<>(flds.values());
                    // The row gets a fresh random gguid and defaults built from the table's field
                    // definitions. It is only an object in memory until the script saves it.
                    final Map<String, SynconeCampo> row = SynconeUtils.buildRecord(SynconeUtils.randomGguid(), lflds, new HashMap<String, Object>(), null, false, null);
                    return new DataRow(syncone, arg.tojstring(), row, script);
                }
            });

            set("createtable", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    return LuaValue.valueOf(syncone.createTable(arg.tojstring()));
                }
            });

            set("accessorytable", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue arg1, LuaValue arg2) {
                    boolean ret = true;

                    final ContentValues tab = Syncone.getFirst(syncone.modelForTable("so_tables", new String[]{"gguid",
                            "param"
                    }, null, "tablename = ? COLLATE NOCASE", new String[]{arg1.tojstring()}));
                    if (tab != null) {
                        JSONObject param;
                        try {
                            param = new JSONObject(tab.getAsString("param"));
                        } catch (JSONException e) {
                            param = new JSONObject();
                        }
                        final boolean opened = syncone.openDatabase();
                        try {
                            // TACC is stored as a JSON boolean taken from Lua truthiness.
                            param.put("TACC", ScriptLibraryUtils.isTruthy(arg2));
                            final ContentValues modelsubtable = new ContentValues();
                            modelsubtable.put("tid", SynconeUtils.getTidNow());
                            modelsubtable.put("ut", syncone.getUserInfo().getAsString("username"));
                            modelsubtable.put("param", param.toString());
                            int cnt = syncone.getSQLiteDatabase().update("so_tables", modelsubtable, "gguid = ?", new String[]{
                                    tab.getAsString("gguid")
                            });
                            ret = cnt > 0 ? true : false;
                        } catch (Exception e) {
                            ret = false;
                        } finally {
                            if (opened == true) {
                                syncone.closeDatabase();
                            }
                        }
                    }
                    return LuaValue.valueOf(ret);
                }
            });

            set("createfield", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    Varargs ret = LuaValue.NONE;
                    final ContentValues modello = new ContentValues();
                    final String tablename = args.tojstring(1);
                    final String fieldname = args.tojstring(2);
                    final String fieldlabel = args.tojstring(3);
                    final int fieldtype = args.toint(4);
                    final int fieldlayout = args.toint(5);
                    final String panel = args.tojstring(6);
                    final long flagedit = args.tolong(7);
                    final long flaglist = args.tolong(8);
                    // Creo lo style
                    modello.put("style", "{\"L\":" + (fieldlayout == 1 || fieldlayout == 2 || fieldlayout == 3 ? fieldlayout : 1) + "}");
                    modello.put("fieldlabel", fieldlabel);
                    // The second label column receives the same text as the first.
                    modello.put("fieldlabel" + "2", fieldlabel);
                    modello.put("panel", panel);
                    modello.put("editable", flagedit);
                    modello.put("displayable", flaglist);
                    ret = LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf(syncone.createField(tablename, fieldname, fieldtype, modello))});
                    return ret;
                }
            });

            set("name", LuaString.valueOf(syncone.getDatabase().name));

            set("iscloud", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return LuaValue.valueOf(!syncone.getDatabase().local);
                }
            });

            set("fieldexist", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue arg1, LuaValue arg2) {
                    return LuaValue.valueOf(syncone.fieldExists(arg1.tojstring(), arg2.tojstring()));
                }
            });

            set("tableexist", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    return LuaValue.valueOf(syncone.tableExists(arg.tojstring()));
                }
            });

            set("getsql", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    final String tablename = SQLUtils.getNomeTabellaFromSelectSQL(arg.tojstring());
                    final Map<String, ContentValues> flds = getTableFieldsByName(syncone, tablename);
                    final List<Map<String, SynconeCampo>> ret = new ArrayList<>();
                    final List<ContentValues> dati = syncone.modelForQuery(arg.tojstring());
                    for (final ContentValues riga : dati) {
                        final Map<String, SynconeCampo> rec = new HashMap<>();
                        final Set<String> chiavi = riga.keySet();
                        for (final String chiave : chiavi) {
                            final Object valore = riga.get(chiave);
                            // Columns that match a defined field of the table keep that field's
                            // definition, so they carry its real type.
                            if (flds.containsKey(chiave) == true) {
                                final SynconeCampo campo = new SynconeCampo(flds.get(chiave), valore, null, null);
                                rec.put(chiave, campo);
                            } else {
                                // These type codes are used only for result columns that are not
                                // fields of the parsed table, such as aliases or computed columns.
                                // Integer and Long must be tested before the generic Number case,
                                // or they would fall into code 10.
                                int tiporisultato = 0;
                                if (valore instanceof Boolean) {
                                    tiporisultato = 4;
                                } else if (valore instanceof Integer) {
                                    tiporisultato = 9;
                                } else if (valore instanceof Long) {
                                    tiporisultato = 17;
                                } else if (valore instanceof Number) {
                                    tiporisultato = 10;
                                } else {
                                    tiporisultato = 0;
                                }
                                final SynconeCampo campo = new SynconeCampo(chiave, tiporisultato, valore, null, null);
                                rec.put(chiave, campo);
                            }
                        }
                        ret.add(rec);
                    }
                    // When no table name can be parsed from the query, the DataTable is named "_".
                    return new DataTable(syncone, StringUtils.defaultIfBlank(tablename, "_"), ret, script);
                }
            });

            set("setsql", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    boolean opened = syncone.openDatabase();
                    // The statement runs as given and nothing is returned to the script. Sync is
                    // not flagged.
                    syncone.getSQLiteDatabase().execSQL(arg.tojstring());
                    if (opened == true) {
                        syncone.closeDatabase();
                    }
                    return LuaValue.NIL;
                }
            });

            set("deletedatarow", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    // Expects a table with tablename and gguid entries, as a data row provides. A
                    // nil argument or an unknown gguid deletes nothing.
                    if (arg != null && arg.isnil() == false) {
                        final boolean opened = syncone.openDatabase();
                        ContentValues record = syncone.modelForTable(arg.get("tablename").tojstring(), arg.get("gguid").tojstring());
                        if (record != null) {
                            syncone.killRecords(arg.get("tablename").tojstring(), Collections.singletonList(record));
                        }
                        if (opened == true) {
                            syncone.closeDatabase();
                        }
                    }
                    return LuaValue.NIL;
                }
            });

            set("deletedatarowsql", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    final boolean opened = syncone.openDatabase();
                    final List<ContentValues> datarows = syncone.modelForQuery(arg.tojstring());
                    final String table = SQLUtils.getNomeTabellaFromSelectSQL(arg.tojstring());
                    // If the table name cannot be parsed from the query, the rows are read but
                    // nothing is deleted.
                    if (table != null) {
                        syncone.killRecords(table, datarows);
                    }
                    if (opened == true) {
                        syncone.closeDatabase();
                    }
                    return LuaValue.NIL;
                }
            });

            set("addsyncbox", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue arg1, LuaValue arg2) {
                    final boolean opened = syncone.openDatabase();
                    // An existing record is written back unchanged through updateRecords and sync
                    // is flagged. An unknown gguid does nothing.
                    final ContentValues box = syncone.modelForTable(arg1.tojstring(), arg2.tojstring());
                    if (box != null) {
                        syncone.updateRecords(arg1.tojstring(), Collections.singletonList(box));
                        syncone.flagAutoSync();
                    }
                    if (opened == true) {
                        syncone.closeDatabase();
                    }
                    return LuaValue.NIL;
                }
            });

            set("incrementcounter", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue arg) {
                    // Local databases increment and save the counter synchronously and return its
                    // formatted value. An unknown counter name yields "".
                    if (syncone.getDatabase().local == true) {
                        final SynconeContatore c = SynconeContatore.load(syncone, arg.tojstring());
                        if (c != null) {
                            c.incrementaValore();
                            c.save(syncone);
                            return LuaValue.valueOf(c.format());
                        } else {
                            return LuaValue.valueOf("");
                        }
                    } else {
                        // Il database è INCLOUD, devo incrementare il contatore sul cloud
                        script.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final Context context = syncone.getContext();
                                final info.done.nios4.master.Database db = syncone.getDatabase();
                                final Map<String, Long> incrementi = new HashMap<String, Long>() {{
                                    put(arg.tojstring(), 1L);
                                }};
                                ContatoriUtils.incrementContatoriFromCloud(context, db, incrementi, new ContatoriUtils.CloudIncrementCallback() {
                                    @Override
                                    public void OnContatoriCloudIncremented(Map<String, Long[]> incrementati, Map<String, String> formatoriprecedenti, long timestamp) {
                                        // If either map lacks this counter's key, or no numbers
                                        // came back, the script gets "" instead of a counter
                                        // value.
                                        if (incrementati.containsKey(arg.tojstring()) == true && formatoriprecedenti.containsKey(arg.tojstring()) == true) {
                                            final Long[] numeriincrementati = incrementati.get(arg.tojstring());
                                            if (numeriincrementati != null && numeriincrementati.length > 0) {
                                                final String formatopreesistente = formatoriprecedenti.get(arg.tojstring());
                                                // The last element is the number most recently
                                                // assigned by the cloud increment. It is formatted
                                                // with the format the counter had before
                                                // incrementing.
                                                long ultimonumeroassegnato = numeriincrementati[numeriincrementati.length - 1];
                                                final String formatonuovo = SynconeContatore.format(formatopreesistente, ultimonumeroassegnato);

                                                // Ricarico i contatori dal cloud
                                                ContatoriUtils.loadContatoriFromCloud(context, db, new ContatoriUtils.CloudLoadCallback() {
                                                    @Override
                                                    public void OnContatoriCloudLoaded() {
                                                        script.resume(LuaValue.varargsOf(
                                                                new LuaValue[]{
                                                                        LuaValue.valueOf(formatonuovo)
                                                                }));
                                                    }

                                                    @Override
                                                    public void OnContatoriCloudError(String errId, String msg) {
                                                        script.resume(LuaValue.varargsOf(
                                                                new LuaValue[]{
                                                                        LuaValue.valueOf(formatonuovo)
                                                                }));
                                                    }
                                                });
                                            } else {
                                                script.resume(LuaValue.varargsOf(
                                                        new LuaValue[]{
                                                                LuaValue.valueOf("")
                                                        }));
                                            }
                                        } else {
                                            script.resume(LuaValue.varargsOf(
                                                    new LuaValue[]{
                                                            LuaValue.valueOf("")
                                                    }));
                                        }
                                    }

                                    @Override
                                    public void OnContatoriCloudNoNetwork() {
                                        script.resume(LuaValue.varargsOf(
                                                new LuaValue[]{
                                                        LuaValue.valueOf("")
                                                }));
                                    }

                                    @Override
                                    public void OnContatoriCloudError(String errId, String msg) {
                                        script.resume(LuaValue.varargsOf(
                                                new LuaValue[]{
                                                        LuaValue.valueOf("")
                                                }));
                                    }
                                });
                            }
                        });
                        // The cloud branch cannot return a value directly: it posts the request to
                        // the UI thread and suspends the script coroutine here. The first value
                        // passed to script.resume becomes the return value. Every callback path
                        // below must call resume exactly once. A path that never resumes would
                        // leave the script suspended forever.
                        final LuaValue retval = script.yield().arg(1);
                        return retval;
                    }
                }
            });

            set("getind", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    return LuaValue.valueOf(SynconeUtils.getNextInd(syncone, arg.tojstring()));
                }
            });

            set("getconst", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    final ContentValues modelloconst = Syncone.getFirst(syncone.modelForTable("so_constant", null, null, "constantkey" +
                            " = ? COLLATE NOCASE", new String[]{arg.tojstring()}));
                    // Returns "" both when the constant does not exist and when its value is null
                    // or empty.
                    return LuaValue.valueOf(modelloconst != null ? StringUtils.defaultIfEmpty(modelloconst.getAsString("constantvalue"), "") : "");
                }
            });

            set("setconst", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue arg1, LuaValue arg2) {
                    ContentValues modelloconst = Syncone.getFirst(syncone.modelForTable("so_constant", null, null, "constantkey" +
                            " = ? COLLATE NOCASE", new String[]{arg1.tojstring()}));
                    // When no constant with this key exists, a new row is built from the
                    // so_constant field definitions with a random gguid. The same updateRecords
                    // call then stores both new and existing constants.
                    if (modelloconst == null) {
                        final Map<String, ContentValues> flds = getTableFieldsByName(syncone, "so_constant");
                        final List<ContentValues> lflds = new ArrayList<ContentValues>(flds.values());
                        final Map<String, SynconeCampo> row = SynconeUtils.buildRecord(SynconeUtils.randomGguid(), lflds, new HashMap<String, Object>(), null, false, null);
                        modelloconst = SynconeUtils.recordToContentValues(row.values());
                        modelloconst.put("constantkey", arg1.tojstring());
                    }
                    modelloconst.put("constantvalue", arg2.tojstring());
                    syncone.updateRecords("so_constant", Collections.singletonList(modelloconst));
                    syncone.flagAutoSync();
                    return LuaValue.NIL;
                }
            });

            set("dbnull", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg1) {
                    // True only for nil. Empty strings, zero and false all count as values.
                    boolean ret = (arg1 == null || arg1 == LuaValue.NIL || arg1.isnil());

                    return LuaValue.valueOf(ret);
                }
            });

            set("createdocument", new ThreeArgFunction() {
                @Override
                public LuaValue call(LuaValue arg1, LuaValue arg2, LuaValue arg3) {
                    final Program.Implementation item = impl.get();
                    if (item != null) {
                        final FragmentActivity activity = item.getActivity();
                        if (activity != null) {
                            final ContentValues valcurrrow = syncone.modelForTable(arg2.tojstring(), arg3.tojstring());
                            // Only so_fields rows whose eli column is 0 are used to build the
                            // current row.
                            final List<ContentValues> flds = syncone.modelForTable("so_fields", null, null, true, "tablename" +
                                    " = ? COLLATE NOCASE AND " + "eli" + " == 0", new String[]{arg2.tojstring()});
                            final Map<String, SynconeCampo> currrow = (valcurrrow != null) ? SynconeUtils.buildRecord(arg3.tojstring(), flds, valcurrrow, null) : null;

                            // Resolves expression keys for the print template. Keys starting with
                            // '$' are looked up as constants, and keys starting with '[' as fields
                            // of the current row. Any other key, an empty key, or a field key when
                            // the row was not found resolves to null.
                            final Operazionale.DataSource source = key -> {
                                Object o = null;
                                if (StringUtils.isNotEmpty(key) == true) {
                                    switch (key.charAt(0)) {
                                        case '$': {
                                            o = SynconeCostantiProvider.get().getValoreCostante(syncone, key);
                                            break;
                                        }
                                        case '[': {
                                            final String fldname = Operazionale.nomeCampoInChiaveEspressione(key);
                                            SynconeCampo field = null;
                                            if (currrow != null) {
                                                field = currrow.get(fldname);
                                            }
                                            if (field != null) {
                                                o = field.getObj();
                                            }
                                            break;
                                        }
                                    }
                                }
                                return o;
                            };

                            final PrintDocument print = new PrintDocument(new WeakReference<>(activity), syncone, arg1.tojstring(), source,
                                    item.getProgressOverlay(), item.getOwnFragmentManager(), script);
                            // The HTML is compiled before the document is handed back, so the
                            // script receives a document that is ready to use.
                            print.compileHtml();
                            return print;
                        } else {
                            // Raised when the activity is gone, so the script fails loudly instead
                            // of getting a document it cannot show.
                            throw new LuaError("Cannot create print document now, weak reference has been unloaded");
                        }
                    } else {
                        throw new LuaError("Cannot create print document now, weak reference has been unloaded");
                    }
                }
            });

            set("uploadfiletoserver", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue gguid, LuaValue destfilename) {
                    final Program.Implementation item = impl.get();
                    if (item != null) {
                        final FragmentActivity activity = item.getActivity();
                        if (activity != null) {
                            script.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    syncone.getDatabase().fileManager(activity).getFileForGGUID(activity, ScriptLibraryUtils.getOrUnpackFileGGUID(gguid.tojstring()),
                                            new WeakReference<SynconeFileManager.FileCallback>(fileCallbackReference = new SynconeFileManager.SimpleFileCallback() {
                                                @Override
                                                public void onFileManagerFile(File file) {
                                                    ScriptLibraryUtils.uploadTemporaryFileInBackground(syncone, file, destfilename.tojstring(), fullpathnameOnServer -> {
                                                        fileCallbackReference = null;
                                                        script.resume(LuaValue.varargsOf(
                                                                new LuaValue[]{
                                                                        LuaValue.valueOf(fullpathnameOnServer)
                                                                }));
                                                    });
                                                }

                                                @Override
                                                public void onFileManagerError(Exception error) {
                                                    fileCallbackReference = null;
                                                    script.resume(LuaValue.varargsOf(
                                                            new LuaValue[]{
                                                                    LuaValue.valueOf("")
                                                            }));
                                                }
                                            }));
                                }
                            });
                            // Suspends until onFileManagerFile or onFileManagerError resumes the
                            // script. The result is the server path of the uploaded file, or ""
                            // when the file could not be obtained.
                            final LuaValue retval = script.yield().arg(1);
                            return retval;
                        } else {
                            return LuaValue.valueOf("");
                        }
                    } else {
                        return LuaValue.valueOf("");
                    }
                }
            });

        }
    }

}
