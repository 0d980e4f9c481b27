/*
 * Applies a field-to-source map to records. getUserRecord first looks for each source in the
 * record itself, fetches any missing source columns of the same row by gguid in a single query,
 * and then copies each source value over its field in a copy of the record, keeping its type where
 * ContentValues has a matching put.
 */
package info.done.nios4.moduli.common;

import android.content.ContentValues;

import info.done.syncone.Syncone;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows a record as one user sees it: each swapped field takes the value of its source field (for
 * example a price from the user's own price list). Built by ModuloUtils.loadUserValueSwapper.
 */
public class UserValueSwapper {

    private final Syncone syncone;
    private final String tablename;
    /**
     * An empty map makes getUserRecord return an unchanged copy.
     */
    private final Map<String, String> sourceByField;

    public UserValueSwapper(Syncone syncone, String tablename, Map<String, String> sourceByField) {
        this.syncone = syncone;
        this.tablename = tablename;
        this.sourceByField = sourceByField;
    }

    /**
     * A copy of the record with the swaps applied. Sources the record lacks are read from its
     * table by gguid; a source the table lacks too leaves the field as it is.
     */
    public ContentValues getUserRecord(ContentValues record) {
        // Works on a copy, so the caller's record stays as it was.
        ContentValues result = new ContentValues(record);
        if (sourceByField.isEmpty()) return result;

        List<String> missing = new ArrayList<>();
        for (String source : sourceByField.values()) {
            // Each missing source is listed once, even when several fields share it.
            if (!record.containsKey(source) && !missing.contains(source)) missing.add(source);
        }
        ContentValues sources = record;
        // The query runs only when something is missing and the row can be found. The fetched
        // columns are laid over a copy of the record, so the caller's record is untouched.
        if (!missing.isEmpty() && syncone != null && tablename != null && record.getAsString("gguid") != null) {
            ContentValues stored = Syncone.getFirst(syncone.modelForTable(tablename, missing.toArray(new String[0]), null, "gguid = ?", new String[]{record.getAsString("gguid")}));
            if (stored != null) {
                sources = new ContentValues(record);
                sources.putAll(stored);
            }
        }

        for (Map.Entry<String, String> swap : sourceByField.entrySet()) {
            // A source that is still absent leaves the field as it was, while a source present as
            // null sets the field to null.
            if (!sources.containsKey(swap.getValue())) continue;
            Object value = sources.get(swap.getValue());
            // The type chain keeps numbers and blobs as they are. Any other value, such as a
            // Boolean or a Float, is stored as its string.
            if (value == null) result.putNull(swap.getKey());
            else if (value instanceof Long) result.put(swap.getKey(), (Long) value);
            else if (value instanceof Integer) result.put(swap.getKey(), (Integer) value);
            else if (value instanceof Double) result.put(swap.getKey(), (Double) value);
            else if (value instanceof byte[]) result.put(swap.getKey(), (byte[]) value);
            else result.put(swap.getKey(), value.toString());
        }
        return result;
    }
}
