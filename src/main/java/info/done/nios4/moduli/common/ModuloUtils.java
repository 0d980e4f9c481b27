/*
 * Reads a module's param JSON and turns it into what the screens need: the SQL filter, a list
 * layout merged over the table's own layout, and a UserValueSwapper for the current user. Every
 * helper parses param afresh through param(), so nothing is cached between calls, and a null
 * module is passed on as a null string to parse.
 */
package info.done.nios4.moduli.common;

import android.content.ContentValues;

import info.done.syncone.Syncone;
import info.done.syncone.SynconeJSONUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Module (so_forms) parameters shared by the module screens, the cart and the catalogues. The
 * module's param JSON holds: FILTROSQL, an SQL condition on the module's table; list_layout (and
 * list_layout_varianti for the variants of a cart item), entries that replace the table's list
 * layout; userswap (and userswap_varianti, for the variants table oo_tablevariants), per field a
 * map from user id to the field whose value that user sees in its place.
 */
public final class ModuloUtils {

    private ModuloUtils() {
    }

    private static JSONObject param(ContentValues modulo) {
        return SynconeJSONUtils.parseJSONObject(modulo == null ? null : modulo.getAsString("param"));
    }

    /** The module's SQL filter; "1" (every row) when there is none. */
    public static String getModuloFiltroSQL(ContentValues modulo) {
        // A blank or missing FILTROSQL gives "1", a condition true for every row, so callers can
        // always put the result in a WHERE clause.
        return StringUtils.defaultIfBlank(param(modulo).optString("FILTROSQL"), "1");
    }

    /** A copy of the table's list layout (null = none) with the module's non-blank entries over it. */
    public static JSONObject mergeListLayoutWithModulo(JSONObject listLayout, ContentValues modulo, boolean varianti) {
        // A new object is built, so the table layout passed in is never modified.
        JSONObject merged = new JSONObject();
        try {
            if (listLayout != null) {
                for (Iterator<String> it = listLayout.keys(); it.hasNext(); ) {
                    String key = it.next();
                    merged.put(key, listLayout.get(key));
                }
            }
            JSONObject moduloLayout = param(modulo).optJSONObject(varianti ? "list_layout_varianti" : "list_layout");
            if (moduloLayout != null) {
                for (Iterator<String> it = moduloLayout.keys(); it.hasNext(); ) {
                    String key = it.next();
                    // Only non-blank module entries override, and they are stored in their string
                    // form. For example, table {a:"x", b:"y"} with module {a:"", b:"z", c:"w"}
                    // gives {a:"x", b:"z", c:"w"}.
                    if (StringUtils.isNotBlank(moduloLayout.optString(key))) merged.put(key, moduloLayout.optString(key));
                }
            }
        } catch (JSONException ignored) {
        }
        return merged;
    }

    /** The value swaps of the module for the current user; none when the module has none for them. */
    public static UserValueSwapper loadUserValueSwapper(Syncone syncone, ContentValues modulo, boolean varianti) {
        Map<String, String> swaps = new HashMap<>();
        JSONObject userswap = param(modulo).optJSONObject(varianti ? "userswap_varianti" : "userswap");
        if (userswap != null && syncone != null) {
            // The user id is used as a JSON key in its string form. Without an id, no field is
            // swapped.
            String userId = syncone.getUserInfo().getAsString("id");
            for (Iterator<String> it = userswap.keys(); it.hasNext(); ) {
                String field = it.next();
                JSONObject perUser = userswap.optJSONObject(field);
                String source = perUser != null && userId != null ? perUser.optString(userId) : null;
                // A field is swapped only when this user has a non-blank source field for it.
                if (StringUtils.isNotBlank(source)) swaps.put(field, source);
            }
        }
        // For variants, the table comes from param's oo_tablevariants, otherwise from the module
        // row. A blank name becomes null, and then the swapper cannot fetch missing sources from
        // the database.
        String tablename = modulo == null ? null : varianti ? param(modulo).optString("oo_tablevariants") : modulo.getAsString("tablename");
        return new UserValueSwapper(syncone, StringUtils.trimToNull(tablename), swaps);
    }
}
