package info.done.nios4.script;

import android.content.ContentValues;
import info.done.syncone.Syncone;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.luaj.vm2.LuaTable;

public final class ScriptLibrary {
    public static class Database extends LuaTable {
        private Map<String,Map<String,ContentValues>> bufferTableFieldsByName = new HashMap<>();

        public Map<String, ContentValues> getTableFieldsByName(Syncone syncone, String tableName) {
            // Cached per exact name string while the query ignores case, so "Orders" and "orders"
            // get separate entries. Results, including an empty map for an unknown table, are
            // never refreshed.
            if (!bufferTableFieldsByName.containsKey(tableName)) {
                // read field list from the database
                Map<String, ContentValues> tableFieldsByName = new HashMap<>();
                for (ContentValues fieldModel : syncone.modelForTable(
                        "so_fields",
                        null,
                        null,
                        "tablename = ? COLLATE NOCASE ",
                        new String[]{ tableName })) {
                    String fieldName = fieldModel.getAsString("fieldname");
                    // If a field name repeats, the later row replaces the earlier.
                    tableFieldsByName.put(fieldName, fieldModel);
                }
                bufferTableFieldsByName.put(tableName, tableFieldsByName);
            }
            return bufferTableFieldsByName.get(tableName);
        }
    }

    public static class Program extends LuaTable {
        /**
         * Each instance gets a new random id.
         */
        private final String uid = UUID.randomUUID().toString();
        private final Script script;
    }
}
