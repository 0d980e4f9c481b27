package info.done.nios4.script;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import org.luaj.vm2.LuaInteger;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;

public final class ScriptLibrary {

    /**
     * Lua-facing table view. Functions are stored as plain fields, while enableadd, enableremove
     * and enableorder are exposed as properties through the metatable.
     */
    public static class TableView extends LuaTable {
        public interface Implementation {
            boolean isRowsAddEnabled();

            void setRowsAddEnabled(boolean rowsAddEnabled);

            boolean isRowsRemoveEnabled();

            void setRowsRemoveEnabled(boolean rowsRemoveEnabled);

            boolean isRowsMoveEnabled();

            void setRowsMoveEnabled(boolean rowsMoveEnabled);

            /**
             * Must be called on the UI thread!
             */
            void setFieldEnabled(String fieldName, boolean enabled);

            void setTableIsEditable(boolean isEditable);

            /**
             * Must be called on the UI thread!
             */
            void refresh();

            List<Map<String, SynconeCampo>> getRows();

            /**
             * @return The index of the newly added row as specified by {@link #getRows()}.
             */
            int rowAdd();

            void rowRemove(int index);

            Map<String, ContentValues> getFieldsByName();

            Syncone getSyncone();

            String getTableName();

            DataView.Implementation getDataViewImplementation();

            Context getContext();

            Activity getActivity();
        }

        private final String tableName;

        public String getTableName() {
            // make tableName available to other classes as well
            return tableName;
        }

        /**
         * Properties are installed on the metatable before the functions are set as fields.
         */
        public TableView(Implementation impl, Script script) {
            tableName = impl.getTableName();
            setmetatable(new ScriptLibraryUtils.PropertiesMetatable() {
                {
                    set("enableadd", new ScriptLibraryUtils.PropertiesMetatable.Property() {
                        // Getters read the implementation directly on the script thread, with no
                        // UI hop or yield.
                        @Override
                        LuaValue get() {
                            return LuaValue.valueOf(impl.isRowsAddEnabled());
                        }

                        @Override
                        void set(LuaValue value) {
                            // Every setter posts its change to the UI thread and then suspends the
                            // script. resume is called only after the change is applied, so the
                            // script never runs ahead of the view.
                            script.runOnUiThread(() -> {
                                impl.setRowsAddEnabled(ScriptLibraryUtils.isTruthy(value));
                                script.resume();
                            });
                            script.yield();
                        }
                    });
                    set("enableremove", new ScriptLibraryUtils.PropertiesMetatable.Property() {
                        @Override
                        LuaValue get() {
                            return LuaValue.valueOf(impl.isRowsRemoveEnabled());
                        }

                        @Override
                        void set(LuaValue value) {
                            script.runOnUiThread(() -> {
                                impl.setRowsRemoveEnabled(ScriptLibraryUtils.isTruthy(value));
                                script.resume();
                            });
                            script.yield();
                        }
                    });
                    set("enableorder", new ScriptLibraryUtils.PropertiesMetatable.Property() {
                        @Override
                        LuaValue get() {
                            return LuaValue.valueOf(impl.isRowsMoveEnabled());
                        }

                        @Override
                        void set(LuaValue value) {
                            script.runOnUiThread(() -> {
                                impl.setRowsMoveEnabled(ScriptLibraryUtils.isTruthy(value));
                                script.resume();
                            });
                            script.yield();
                        }
                    });
                }
            });
            set("enablevalue", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue name, LuaValue value) {
                    script.runOnUiThread(() -> {
                        impl.setFieldEnabled(name.tojstring(), ScriptLibraryUtils.isTruthy(value));
                        script.resume();
                    });
                    script.yield();
                    return NIL;
                }
            });
            set("update", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    script.runOnUiThread(() -> {
                        impl.refresh();
                        script.resume();
                    });
                    script.yield();
                    return NIL;
                }
            });
            set("countrows", new ZeroArgFunction() {
                // Counts rows without a UI hop or yield.
                @Override
                public LuaValue call() {
                    return LuaInteger.valueOf(impl.getRows().size());
                }
            });
            set("getrows", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Each call builds new DataRow wrappers over the current rows, in getRows
                    // order. Removing a row later relies on indexOf finding the wrapped row in
                    // this list.
                    List<Map<String, SynconeCampo>> rows = impl.getRows();
                    LuaValue[] rowsParam = new LuaValue[rows.size()];
                    for (int i = 0; i < rowsParam.length; i++) {
                        rowsParam[i] = new DataRow(impl.getSyncone(), impl.getTableName(), rows.get(i), script);
                    }
                    return listOf(rowsParam);
                }
            });
            set("adddatarow", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // rowAdd runs on the UI thread, and its result can only come back through
                    // resume, so the script waits in yield for it.
                    script.runOnUiThread(() -> {
                        script.resume(varargsOf(new LuaValue[]{valueOf(impl.rowAdd())}));
                    });
                    // Varargs indexes start at 1, so this reads the single value passed to resume:
                    // the index rowAdd returned on the UI thread. The row is then looked up by
                    // that index in getRows.
                    int index = script.yield().toint(1);
                    return new DataRow(impl.getSyncone(), impl.getTableName(), impl.getRows().get(index), script);
                }
            });
            set("deletedatarow", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue row) {
                    if (row instanceof DataRow) {
                        // The index is found here on the script thread, before the UI hop. A value
                        // that is not a DataRow, or a row no longer in getRows, returns false
                        // without yielding.
                        int rowIndex = impl.getRows().indexOf(((DataRow) row).row);
                        if (rowIndex != -1) {
                            script.runOnUiThread(() -> {
                                impl.rowRemove(rowIndex);
                                // The view is refreshed right after the removal, in the same UI
                                // task, so the script resumes only once both are done.
                                impl.refresh();
                                script.resume();
                            });
                            script.yield();
                            return valueOf(true);
                        }
                    }
                    return valueOf(false);
                }
            });
            set("tablename", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return valueOf(impl.getTableName());
                }
            });
            set("dataview", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Scripts get nil when this view has no data view implementation.
                    DataView.Implementation dataViewImplementation = impl.getDataViewImplementation();
                    if (dataViewImplementation != null) {
                        // The activity is passed only as a weak reference.
                        return new DataView(new WeakReference<>(impl.getActivity()), dataViewImplementation, script);
                    }
                    return NIL;
                }
            });
            set("showwarning", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    return ScriptLibraryUtils.showMessage(new WeakReference<>(impl.getContext()), script, arg);
                }
            });
            set("showconfirm", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    return ScriptLibraryUtils.showMessage(new WeakReference<>(impl.getContext()), script, arg);
                }
            });
            set("showerror", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    return ScriptLibraryUtils.showMessage(new WeakReference<>(impl.getContext()), script, arg);
                }
            });
        }
    }
}
