/*
 * Lays records out as grid cells on top of DataListAdapter. Each cell's wrapper is sized from an
 * ItemsSize: either an aspect ratio that derives height from width, or a fixed pixel height. The
 * size starts from the small-size dimension resources and can be replaced through setItemsSize,
 * which redraws every cell. Sections are disabled, and items load full images instead of
 * thumbnails.
 */
package info.done.nios4.moduli.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import info.done.nios4.R;
import info.done.nios4.moduli.ModuloAnagraficaColonneFragment;

public class DataListColonneAdapter extends DataListAdapter
{
	/**
	 * The current cell size; the constructor sets it, so it is never null.
	 */
	private ModuloAnagraficaColonneFragment.ItemsSize itemsSize;


	static class VH extends DataListAdapter.VH
	{
		@BindView(R.id.item_wrapper) View itemWrapper;

		public VH(View v) {
			super(v);
		}
	}


	public DataListColonneAdapter(LayoutInflater inflater, ContentValues modulo)
	{
		super(inflater, modulo);
		Resources resources = inflater.getContext().getResources();
		// Initial size comes from the "s" width and height dimensions.
		itemsSize = new ModuloAnagraficaColonneFragment.ItemsSize(resources.getDimensionPixelSize(R.dimen.data_colonne_item_size_s_width),resources.getDimensionPixelSize(R.dimen.data_colonne_item_size_s_height));
	}


	//Public interface
	public void setItemsSize(ModuloAnagraficaColonneFragment.ItemsSize itemsSize){
		this.itemsSize = itemsSize;
		// Rebinds all visible cells so the new size takes effect at once.
		notifyDataSetChanged();
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new VH(inflater.inflate(R.layout.item_data_colonne, parent, false));
	}


	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, DataListItem item)
	{
		// The base bind fills the shared title, subtitle and image views first; only the sizing
		// and visibility below are specific to this layout.
		super.onBindViewHolder(holder, item);

		VH vh = (VH) holder;
		// The cast requires the wrapper in item_data_colonne to sit inside a PercentFrameLayout.
		PercentFrameLayout.LayoutParams lp = (PercentFrameLayout.LayoutParams) vh.itemWrapper.getLayoutParams();

		boolean useRatio = itemsSize.hasRatio();
		if (useRatio){
			// A height of 0 with an aspect ratio lets the percent layout compute the height from
			// the width, e.g. 300 px wide at ratio 1.5 gives 200 px tall.
			lp.height = 0;
			lp.getPercentLayoutInfo().aspectRatio = itemsSize.ratio;
		}
		else{
			lp.height = itemsSize.height;
			// A ratio of 0 turns the aspect logic off, so the fixed pixel height applies.
			lp.getPercentLayoutInfo().aspectRatio = 0;
		}

		vh.itemWrapper.setLayoutParams(lp);

		// GONE becomes INVISIBLE so hidden title and subtitle keep their space and cells of equal
		// size stay aligned.
		vh.title.setVisibility(vh.title.getVisibility() == View.GONE ? View.INVISIBLE : View.VISIBLE);
		vh.subtitle.setVisibility(vh.subtitle.getVisibility() == View.GONE ? View.INVISIBLE : View.VISIBLE);
	}


	@Override
	public boolean hasSections() {
		return false;
	}


	@Override
	public DataListItem getItem(Context contextToTranslate, int position) {
		// Grid cells are large enough to show the full image, so thumbnails are switched off on
		// every item returned.
		return super.getItem(contextToTranslate,  position).setImmagineUseThumb(false);
	}

}
