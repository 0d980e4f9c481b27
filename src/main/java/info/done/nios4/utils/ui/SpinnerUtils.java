/*
 * Holds a base selection listener, so spinner callers implement only onItemSelected.
 */
package info.done.nios4.utils.ui;

import android.widget.AdapterView;

public class SpinnerUtils {

    /**
     * Item-selected listener where "nothing selected" does nothing.
     */
    public abstract static class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
