/*
 * Decides when a module is shown as a grid of cells. For such modules it swaps in
 * DataListColonneAdapter and the parent's grid setup.
 */
package info.done.nios4.moduli;

import android.content.ContentValues;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;

import info.done.nios4.moduli.common.DataListAdapter;
import info.done.nios4.moduli.common.DataListColonneAdapter;
import info.done.syncone.SynconeJSONUtils;

/**
 * List module shown as a grid of cells (module param COLONNE truthy), as many columns as fit.
 */
public class ModuloAnagraficaColonneFragment extends ModuloAnagraficaFragment {

    public static boolean isColonne(ContentValues modulo) {
        // A null module gives false; otherwise the param string is parsed as JSON and its COLONNE
        // key must be truthy.
        return modulo != null && SynconeJSONUtils.optTruthy(SynconeJSONUtils.parseJSONObject(modulo.getAsString("param")), "COLONNE");
    }

    /**
     * Size of a cell: a fixed height in pixels, or (ratio above 0) a width / height ratio.
     */
    public static class ItemsSize {
        public final int height;
        public final float ratio;

        public ItemsSize(int width, int height) {
            this.height = height;
            this.ratio = 0;
        }

        public boolean hasRatio() {
            return ratio > 0;
        }
    }

    @NonNull
    @Override
    public DataListAdapter setupAdapter(LayoutInflater inflater) {
        return new DataListColonneAdapter(inflater, moduloInfo);
    }

    /**
     * Replaces the parent's list setup with the grid setup.
     */
    @Override
    public void setupList() {
        setupGridList();
    }
}
