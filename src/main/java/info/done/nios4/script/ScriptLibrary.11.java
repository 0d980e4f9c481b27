package info.done.nios4.script;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import androidx.fragment.app.FragmentManager;
import info.done.nios4.editing.FragmentSaveableWithChanges;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.stampa.PrintManager;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeUtils;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;

import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Factory class used to create, inside a script, instances of complex objects, tables, and
 * functions that modules can use. <br>
 * See the nested classes.
 */
public final class ScriptLibrary {

    /**
     * Lua table representing the data view that contains a script (this class is instantiated
     * inside scripts). The interface {@link Implementation} instead refers to the data view
     * implementation facilities used by this object.
     */
    public static class DataView extends LuaTable {

        /**
         * The data view facilities used by this object.
         */
        public interface Implementation extends Operazionale.DataSource {
            boolean isNew();
            boolean hasChanges();
            void save(FragmentSaveableWithChanges.SaveCallback callback);
            boolean isSaveEnabled();
            void setSaveEnabled(boolean isSaveEnabled);
            void setActionsEnabled(boolean isActionsEnabled);
            boolean isActionsEnabled();
            void hideUtaButton();
            void hideTabs(boolean hide);
            void hideRipartitori();
            List<SynconeCampo> getFieldsVisible();
            List<SynconeCampo> getFieldsVisibleAndEditable();
            void refreshField(String fieldName);
            void hideAdditionalTable(String tableName, boolean hide);
            void hideAdditionalTableToolbar(String tableName, boolean hide);
            TableView.Implementation getAdditionalTable(String tableName);
            List<String> getAdditionalTablesNames();
            void setFieldBackgroundColor(String fieldName, int color);
            void setFieldForegroundColor(String fieldName, int color);
            void setFieldLabel(String fieldName, String label);
            void setSaveLabel(String label);
            Syncone getSyncone();
            void saveChangesInPrintManager(PrintManager mPrintManager) throws Exception;
            List<String> getPrintEmailsTo();
            ProgressOverlayUtil getProgressOverlay();
            FragmentManager getOwnFragmentManager();
            String getRecordTitle();
            String getTableName();
            void switchDettaglio(String targetTableName, String targetGguid);
            void pickMultipleImagesForScript(String tableName, String tag, Script script);
            void pickImageForScript(String fieldName, Script script);
            SynconeCampo getFieldByName(String fieldName);
            String getGguid();
        }

        private EasyImage imagePicker = null;
        private final Script script;

        public DataView(WeakReference<Activity> activityRef, Implementation impl, Script script) {
            this.script = script;
            // The table holds only weak references, so it never keeps the activity alive. Callers
            // must tolerate contextRef.get() returning null.
            final WeakReference<Activity> contextRef = new WeakReference<>(activityRef.get());
            // saveenable and actionenable are exposed as properties, so reads and assignments in
            // the script go through these getters and setters.
            setmetatable(new ScriptLibraryUtils.PropertiesMetatable() {{
                set("saveenable", new Property() {
                    @Override
                    LuaValue get() {
                        return LuaValue.valueOf(impl.isSaveEnabled());
                    }

                    @Override
                    void set(LuaValue value) {
                        // The UI block resumes the script only after the flag is applied, and the
                        // yield below suspends it until then, so the script never reads a stale
                        // value right after assigning one.
                        script.runOnUiThread(() -> {
                            impl.setSaveEnabled(ScriptLibraryUtils.isTruthy(value));
                            script.resume();
                        });
                        // Yield only after posting the UI block. The block itself calls resume, so
                        // removing either call leaves the script running early or suspended
                        // forever.
                        script.yield();
                    }
                });
                set("actionenable", new Property() {
                    @Override
                    LuaValue get() {
                        return LuaValue.valueOf(impl.isActionsEnabled());
                    }

                    @Override
                    void set(LuaValue value) {
                        // Same handshake as saveenable: the UI thread applies the flag and
                        // resumes, and this thread waits in yield.
                        script.runOnUiThread(() -> {
                            impl.setActionsEnabled(ScriptLibraryUtils.isTruthy(value));
                            script.resume();
                        });
                        script.yield();
                    }
                });
            }});
            set("gguid", valueOf(impl.getGguid()));
            set("getvalue", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue campo) {
                    final SynconeCampo field = impl.getFieldByName(campo.tojstring());
                    return ScriptLibraryUtils.getFieldValue(field);
                }
            });
            set("setvalue", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue fieldName, LuaValue newValue) {
                    SynconeCampo field = impl.getFieldByName(fieldName.tojstring());
                    return ScriptLibraryUtils.setFieldValue(field, newValue, script);
                }
            });
            set("enablevalue", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue campo, LuaValue valore) {
                    if (ScriptLibraryUtils.isTruthy(valore)) {
                        // Enabling only considers visible fields. A name that matches no visible
                        // field changes nothing, and the name comparison ignores case.
                        for (SynconeCampo s : impl.getFieldsVisible()) {
                            if (StringUtils.equalsIgnoreCase(s.getNomeCampo(), campo.tojstring())) {
                                impl.getFieldsVisibleAndEditable().add(s);
                                // Type 33 fields are refreshed on the UI thread without waiting,
                                // and the function returns nil straight away.
                                if (s.getTipoCampo() == 33) {
                                    script.runOnUiThread(() -> {
                                        impl.refreshField(s.getNomeCampo());
                                    });
                                }
                                // Only the first matching field is handled.
                                break;
                            }
                        }
                    } else {
                        for (SynconeCampo s : impl.getFieldsVisibleAndEditable()) {
                            if (StringUtils.equalsIgnoreCase(s.getNomeCampo(), campo.tojstring())) {
                                // The loop stops right after removing, so it never advances over
                                // the list it has just changed.
                                impl.getFieldsVisibleAndEditable().remove(s);
                                if (s.getTipoCampo() == 33) {
                                    script.runOnUiThread(() -> {
                                        impl.refreshField(s.getNomeCampo());
                                    });
                                }
                                break;
                            }
                        }
                    }
                    return NIL;
                }
            });
            set("disableediting", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Clearing, refreshing and disabling every additional table happen in one UI
                    // block, and the script resumes only after all of them are done.
                    script.runOnUiThread(() -> {
                        impl.getFieldsVisibleAndEditable().clear();
                        for (SynconeCampo s : impl.getFieldsVisible()) {
                            // Only fields of type 33 are redrawn here, matching enablevalue.
                            if (s.getTipoCampo() == 33) {
                                impl.refreshField(s.getNomeCampo());
                            }
                        }
                        for (String tableName : impl.getAdditionalTablesNames()) {
                            TableView.Implementation tableImpl = impl.getAdditionalTable(tableName);
                            if (tableImpl != null) {
                                tableImpl.setTableIsEditable(false);
                                for (String fieldName : tableImpl.getFieldsByName().keySet()) {
                                    tableImpl.setFieldEnabled(fieldName, false);
                                }
                            }
                        }
                        script.resume();
                    });
                    script.yield();
                    return NIL;
                }
            });
            set("listatable", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    List<String> tables = impl.getAdditionalTablesNames();
                    int size = tables.size();
                    LuaValue[] names = new LuaValue[size];
                    for (int i = 0; i < size; i++) {
                        names[i] = valueOf(tables.get(i));
                    }
                    return listOf(names);
                }
            });
            set("getatable", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue nomeDettaglio) {
                    // An unknown table name gives nil, not an error.
                    TableView.Implementation dettaglio = impl.getAdditionalTable(nomeDettaglio.tojstring());
                    if (dettaglio != null) {
                        return new TableView(dettaglio, script);
                    }
                    return NIL;
                }
            });
            set("save", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    script.runOnUiThread(() -> {
                        // save gets script::resume as its completion callback, so the script stays
                        // suspended until the save finishes, whatever its outcome.
                        impl.save(script::resume);
                    });
                    script.yield();
                    return NIL;
                }
            });
            set("showwarning", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue text) {
                    // showwarning, showconfirm and showerror all return whatever showMessage
                    // returns for the text.
                    return ScriptLibraryUtils.showMessage(contextRef, script, text);
                }
            });
            set("showconfirm", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue text) {
                    return ScriptLibraryUtils.showMessage(contextRef, script, text);
                }
            });
            set("showerror", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue text) {
                    return ScriptLibraryUtils.showMessage(contextRef, script, text);
                }
            });
            set("update", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // do nothing
                    return NIL;
                }
            });
            set("tablename", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return valueOf(impl.getTableName());
                }
            });
            set("modatt", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return valueOf(impl.hasChanges());
                }
            });
            set("isnew", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return valueOf(impl.isNew());
                }
            });
            set("createdocument", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue titolo) {
                    // Each call builds a new document for the current record, titled with the
                    // record title rather than with the argument.
                    final PrintDocument printDocument = new PrintDocument(activityRef, impl.getSyncone(), titolo.tojstring(), impl, impl.getProgressOverlay(), impl.getOwnFragmentManager(), script);
                    PrintManager mPrintManager = printDocument.getPrintManager();
                    mPrintManager.setDocumentTitle(impl.getRecordTitle());
                    // Record nuovo o modificato: le modifiche vanno salvate nel database temporaneo di stampa
                    if (impl.isNew() || impl.hasChanges()) {
                        mPrintManager.initTemporaryDatabase();
                        try {
                            impl.saveChangesInPrintManager(mPrintManager);
                        } catch (Exception ignored) {
                        }
                    }
                    printDocument.addEmailsTo(impl.getPrintEmailsTo());
                    printDocument.compileHtml();
                    return printDocument;
                }
            });
            set("newnotification", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // The notification is bound to this record's table and gguid.
                    return new Notification(impl.getSyncone(), impl.getTableName(), impl.getGguid(), script);
                }
            });
            set("readbarcode", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // The activity may already be gone. In that case nothing is scanned, the
                    // script is not suspended, and the result is an empty string.
                    Context context = contextRef.get();
                    if (context != null) {
                        script.runOnUiThread(() -> {
                            // Registra per gli scan del barcode
                            EventBus.getDefault().register(DataView.this);
                            Intent intent = new Intent(context, ScriptBarcodeScannerActivity.class);
                            context.startActivity(intent);
                        });
                        // The script stays suspended until onBarcode resumes it, and the first
                        // resume argument is the scanned text.
                        return script.yield().arg(1);
                    }
                    return valueOf("");
                }
            });
            set("readphoto", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue field) {
                    script.runOnUiThread(() -> {
                        impl.pickImageForScript(field.tojstring(), script);
                    });
                    // The script stays suspended here until the image picker resumes it through
                    // the Script it was given.
                    script.yield();
                    return NIL;
                }
            });
            set("readmultiphoto", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue tableName, LuaValue tag) {
                    // The first argument must be a TableView object, not a table name. Anything
                    // else returns nil at once without opening the picker.
                    if (tableName instanceof TableView) {
                        script.runOnUiThread(() -> {
                            impl.pickMultipleImagesForScript(((TableView) tableName).getTableName(), tag.tojstring(), script);
                        });
                        // Yield suspends the script until the picker resumes it.
                        script.yield();
                    }
                    return NIL;
                }
            });
            set("backcolorvalue", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue fieldName, LuaValue argb) {
                    // Cosmetic changes like this one are only posted to the UI thread. The script
                    // carries on without waiting, so they may apply after its next statements.
                    script.runOnUiThread(() -> {
                        // The argb value is passed through toint unchanged as a packed colour
                        // integer.
                        impl.setFieldBackgroundColor(fieldName.tojstring(), argb.toint());
                    });
                    return NIL;
                }
            });
            set("forecolorvalue", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue fieldName, LuaValue argb) {
                    script.runOnUiThread(() -> {
                        impl.setFieldForegroundColor(fieldName.tojstring(), argb.toint());
                    });
                    return NIL;
                }
            });
            set("captionvalue", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue fieldName, LuaValue label) {
                    script.runOnUiThread(() -> {
                        impl.setFieldLabel(fieldName.tojstring(), label.tojstring());
                    });
                    return NIL;
                }
            });
            set("captionsave", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue label) {
                    script.runOnUiThread(() -> {
                        impl.setSaveLabel(label.tojstring());
                    });
                    return NIL;
                }
            });
            set("hideuserselector", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    script.runOnUiThread(() -> {
                        impl.hideUtaButton();
                    });
                    return NIL;
                }
            });
            set("hideallocator", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    script.runOnUiThread(() -> {
                        impl.hideRipartitori();
                    });
                    return NIL;
                }
            });
            set("hidetabs", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue hide) {
                    script.runOnUiThread(() -> {
                        impl.hideTabs(ScriptLibraryUtils.isTruthy(hide));
                    });
                    return NIL;
                }
            });
            set("hideatable", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue tableName, LuaValue hide) {
                    script.runOnUiThread(() -> {
                        impl.hideAdditionalTable(tableName.tojstring(), ScriptLibraryUtils.isTruthy(hide));
                    });
                    return NIL;
                }
            });
            set("hidebuttonsatable", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue tableName) {
                    script.runOnUiThread(() -> {
                        impl.hideAdditionalTableToolbar(tableName.tojstring(), false);
                    });
                    return NIL;
                }
            });
            set("switchdataview", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue targetTableName, LuaValue targetGguid) {
                    script.runOnUiThread(() -> {
                        impl.switchDettaglio(targetTableName.tojstring(), targetGguid.tojstring());
                    });
                    return NIL;
                }
            });
        }

        /**
         * MAIN thread mode delivers the event on the UI thread, which is where the script is
         * resumed from.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onBarcode(ScriptBarcodeScannerActivity.BarcodeEvent event) {
            // Deregistra e restituisci il valore del barcode
            EventBus.getDefault().unregister(this);
            // Unregister before resuming, so each readbarcode call consumes exactly one event and
            // a later scan cannot resume the script a second time.
            script.resume(LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf(event.barcode)}));
        }
    }

    /**
     * Tabella per accedere alle righe di dati di una tabella. Permette inoltre
     * di aggiungere/eliminare righe: adddatarow(), deletedatarow(row).
     */
    public static class DataTable extends LuaTable {
        /**
         * rows is the caller's list. adddatarow and deletedatarow change it in place, and the
         * DataRow objects returned share its row maps, so their edits reach the same data.
         */
        public DataTable(Syncone syncone, String tableName, List<Map<String, SynconeCampo>> rows, Script script) {
            set("countrows", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return valueOf(rows.size());
                }
            });
            set("getrows", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    int size = rows.size();
                    LuaValue[] rowsTables = new LuaValue[size];
                    for (int i = 0; i < size; i++) {
                        // Every call creates new DataRow wrappers around the same row maps.
                        rowsTables[i] = new DataRow(syncone, tableName, rows.get(i), script);
                    }
                    return listOf(rowsTables);
                }
            });
            set("adddatarow", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Recupera la struttura dei dati sulla base della tabella
                    List<ContentValues> fieldsData = syncone.modelForTable("so_fields", null, null, "tablename = ? COLLATE NOCASE ", new String[]{tableName});
                    // Costruisce la nuova riga con un gguid casuale
                    Map<String, SynconeCampo> newrow = SynconeUtils.buildRecord(SynconeUtils.randomGguid(), fieldsData, new HashMap<>(), null, false, null);
                    // The new row is only added to the in-memory list. It reaches the database
                    // only through that row's save.
                    rows.add(newrow);
                    return new DataRow(syncone, tableName, newrow, script);
                }
            });
            set("deletedatarow", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue dataRow) {
                    if (dataRow instanceof DataRow) {
                        // List.remove(Object) removes the first element equal to the wrapped map
                        // and returns false if there is none. A non-DataRow argument also returns
                        // false.
                        return valueOf(rows.remove(((DataRow) dataRow).row));
                    }
                    return valueOf(false);
                }
            });
        }
    }

    /**
     * Tabella per accedere ad una riga di dati. Per esempio, in script: row.save().
     */
    public static class DataRow extends LuaTable {

        private Map<String, SynconeCampo> row;

        public DataRow(Syncone syncone, String tableName, Map<String, SynconeCampo> row, Script script) {
            this.row = row;
            // A row without a gguid field exposes an empty string as its gguid.
            SynconeCampo gguidField = row.get("gguid");
            set("gguid", valueOf(gguidField != null ? gguidField.getObj().toString() : ""));
            set("tablename", valueOf(tableName));
            set("getvalue", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue name) {
                    SynconeCampo field = row.get(name.tojstring());
                    return ScriptLibraryUtils.getFieldValue(field);
                }
            });
            set("setvalue", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue name, LuaValue value) {
                    SynconeCampo field = row.get(name.tojstring());
                    return ScriptLibraryUtils.setFieldValue(field, value, script);
                }
            });
            set("save", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // With no Syncone instance, save writes nothing and returns false.
                    if (syncone != null) {
                        ContentValues data = SynconeUtils.recordToContentValues(row.values());
                        // The table name is read back from the Lua table at save time, so a script
                        // that reassigns tablename changes where the row is saved.
                        String tableName2 = DataRow.this.get("tablename").tojstring();
                        // The table name "_" is never written and returns false.
                        if (StringUtils.equals(tableName2, "_")) {
                            return valueOf(false);
                        }
                        // The data holds every field of the row. Auto sync is flagged only when
                        // the update succeeds.
                        boolean done = syncone.updateRecords(tableName2, Collections.singletonList(data));
                        if (done) {
                            syncone.flagAutoSync();
                        }
                        return valueOf(done);
                    } else {
                        return valueOf(false);
                    }
                }
            });
        }
    }

    /**
     * Tabella per accedere ad un campo di dati. Per esempio, in script: field.name().
     */
    public static class DataField extends LuaTable {
        public DataField(SynconeCampo field, Script script) {
            set("getvalue", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return ScriptLibraryUtils.getFieldValue(field);
                }
            });
            set("setvalue", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue newValue) {
                    return ScriptLibraryUtils.setFieldValue(field, newValue, script);
                }
            });
            set("type", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Returns the numeric field type code, the same code tested against 33 in
                    // DataView.
                    return valueOf(field.getTipoCampo());
                }
            });
            set("name", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return valueOf(field.getNomeCampo());
                }
            });
        }
    }
}
