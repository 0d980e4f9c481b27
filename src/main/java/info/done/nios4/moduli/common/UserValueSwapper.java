package info.done.nios4.moduli.common;

import android.content.ContentValues;

import java.util.Map;

/**
 * Shows a record as one user sees it: each swapped field takes the value of its source field (for
 * example a price from the user's own price list). Built by ModuloUtils.loadUserValueSwapper.
 */
public class UserValueSwapper {

    private final Map<String, String> sourceByField;

    public UserValueSwapper(Map<String, String> sourceByField) {
        this.sourceByField = sourceByField;
    }

    /** A copy of the record with the swaps applied; sources missing from the record are skipped. */
    public ContentValues getUserRecord(ContentValues record) {
        ContentValues result = new ContentValues(record);
        for (Map.Entry<String, String> swap : sourceByField.entrySet()) {
            if (record.containsKey(swap.getValue())) {
                Object value = record.get(swap.getValue());
                if (value == null) result.putNull(swap.getKey());
                else if (value instanceof Long) result.put(swap.getKey(), (Long) value);
                else if (value instanceof Integer) result.put(swap.getKey(), (Integer) value);
                else if (value instanceof Double) result.put(swap.getKey(), (Double) value);
                else if (value instanceof byte[]) result.put(swap.getKey(), (byte[]) value);
                else result.put(swap.getKey(), value.toString());
            }
        }
        return result;
    }
}
