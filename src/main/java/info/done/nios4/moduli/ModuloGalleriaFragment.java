/*
 * Shows the module's records in a grid through DataListGalleriaAdapter. It hides the gallery mode
 * button and shows the list one.
 */
package info.done.nios4.moduli;

import android.view.LayoutInflater;

import androidx.annotation.NonNull;

import info.done.nios4.moduli.common.DataListAdapter;
import info.done.nios4.moduli.common.DataListGalleriaAdapter;
import info.done.nios4.utils.ui.ViewUtils;

/**
 * Gallery screen of a formtype 6 module: a grid of cells sized by their aspect, with the cart
 * controls when the module has a cart.
 */
public class ModuloGalleriaFragment extends ModuloAnagraficaFragment {

    @NonNull
    @Override
    public DataListAdapter setupAdapter(LayoutInflater inflater) {
        // cartInfo may be null; the adapter gets cart controls only when it exists and the module
        // has a cart.
        return new DataListGalleriaAdapter(inflater, moduloInfo, cartInfo != null && cartInfo.hasCart());
    }

    @Override
    public void setupList() {
        setupGridList();
    }

    @Override
    public void setModeButtonsVisibility() {
        super.setModeButtonsVisibility();
        ViewUtils.setVisibility(asListButton, true);
        ViewUtils.setVisibility(asGalleryButton, false);
    }
}
