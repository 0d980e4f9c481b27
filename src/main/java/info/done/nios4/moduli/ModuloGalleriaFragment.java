package info.done.nios4.moduli;

import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import info.done.nios4.R;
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
        return new DataListGalleriaAdapter(inflater, moduloInfo, cartInfo != null && cartInfo.hasCart());
    }

    @Override
    public void setupList() {
        int cellWidth = getResources().getDimensionPixelSize(R.dimen.data_colonne_item_size_s_width);
        int span = Math.max(1, getResources().getDisplayMetrics().widthPixels / Math.max(1, cellWidth));
        list.setLayoutManager(new GridLayoutManager(requireActivity(), span));
        list.setIndexBarVisibility(false);
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateListEmptyVisibility();
            }
        });
    }

    @Override
    public void setModeButtonsVisibility() {
        super.setModeButtonsVisibility();
        ViewUtils.setVisibility(asListButton, true);
        ViewUtils.setVisibility(asGalleryButton, false);
    }
}
