/*
 * Shows records as gallery tiles with an optional cart overlay. Tile aspect ratio comes from one
 * of two fraction resources depending on whether the cart is visible, and is applied to the tile
 * wrapper both when holders are created and on every bind. With the cart visible and present, each
 * tile shows its quantity and a highlight when the quantity is positive. It also offers a remove
 * button guarded by a confirm dialog and a button that opens the record for editing.
 */
package info.done.nios4.moduli.common;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.utils.ui.ViewUtils;

public class DataListGalleriaAdapter extends DataListAdapter
{
	/**
	 * Width-to-height ratio for tiles, recomputed whenever cartVisibility changes.
	 */
	private float itemAspect;

	static class VH extends DataListAdapter.VH
	{
		@BindView(R.id.item_wrapper) View itemWrapper;
		@BindView(R.id.background) View background;
		@BindView(R.id.dettaglio)  View dettaglio;
		@BindView(R.id.cart_wrapper)  View cartWrapper;
		@BindView(R.id.cart_remove)  View cartRemove;
		@BindView(R.id.cart_q)  TextView cartQ;

		public VH(View v) { super(v); }
	}


	@Override
	public boolean hasSections() {
		return false;
	}

	public DataListGalleriaAdapter(LayoutInflater inflater, ContentValues modulo, boolean useCart)
	{
		super(inflater, modulo, useCart);
		updateItemAspect();
	}


	@Override
	public void setCartVisibility(boolean cartVisibility) {

		// Skips unchanged values, so a repeated call does not trigger a full rebind.
		if (this.cartVisibility != cartVisibility){

			super.setCartVisibility(cartVisibility);

			//Aggiorna l'aspetto
			updateItemAspect();
			// Rebinds every tile so the new aspect and cart views are applied.
			notifyDataSetChanged();

		}

	}


	private void updateItemAspect(){
		// getFraction with base 1 and pbase 1 returns the fraction as a plain float.
		itemAspect = inflater.getContext().getResources().getFraction(cartVisibility ? R.fraction.galleria_item_aspect : R.fraction.galleria_item_aspect_no_cart, 1, 1);
	}


	private void updateItemAspectOnWrapperView(View itemWrapper){
		ViewGroup.LayoutParams lp = itemWrapper.getLayoutParams();
		// Wrappers with any other LayoutParams type are left as they are.
		if (lp instanceof PercentFrameLayout.LayoutParams){
			PercentFrameLayout.LayoutParams lp_ = (PercentFrameLayout.LayoutParams) lp;
			// Reassigns and requests layout only when the ratio really differs, avoiding a layout
			// pass on every rebind.
			if (Float.compare(lp_.getPercentLayoutInfo().aspectRatio, itemAspect) != 0){
				lp_.getPercentLayoutInfo().aspectRatio = itemAspect;
				itemWrapper.setLayoutParams(lp);
			}
		}
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.item_data_gallery, parent, false);
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// The tile fills its grid column; the aspect ratio then fixes its height.
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		view.setLayoutParams(lp);
		updateItemAspectOnWrapperView(view.findViewById(R.id.item_wrapper));
		return new DataListGalleriaAdapter.VH(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, DataListItem item) {
		super.onBindViewHolder(holder, item);

		VH vh = (VH) holder;
		//Visibility
		ViewUtils.setVisibility(vh.cartWrapper, cartVisibility);

		//Aspect
		updateItemAspectOnWrapperView(vh.itemWrapper);

		// When the cart is hidden, only the wrapper visibility and aspect above are changed.
		if (cartVisibility){
			if (cart != null){
				//Update per il look con background
				double quantity = cart.getItemQuantity(item.gguid);
				// A positive quantity switches both the tile and the cart bar to their highlight
				// look.
				vh.background.setBackgroundResource(quantity > 0 ? R.drawable.galleria_item_bg_highlight : R.drawable.galleria_item_bg);
				vh.cartWrapper.setBackgroundResource(quantity > 0 ? R.color.galleria_item_bg_highlight : R.color.primary);

				//Quantity
				vh.cartQ.setText(String.valueOf(Math.round(quantity)));

				//Action
				vh.cartRemove.setOnClickListener(v -> removeItemFromCart(vh, item));
				// With nothing in the cart, the remove button is hidden but keeps its space.
				vh.cartRemove.setVisibility(quantity > 0 ? View.VISIBLE : View.INVISIBLE);

				// Opens the item for editing in the cart's table, not the list's.
				vh.dettaglio.setOnClickListener(v -> DettaglioActivity.startActivityForEditing(vh.itemView.getContext(), cart.getTablename(), item.gguid));
				vh.dettaglio.setVisibility(View.VISIBLE);


			}
			else{

				// With the cart shown but none attached, the tile gets a neutral look with
				// quantity 0 and no actions.
				vh.background.setBackgroundResource(R.drawable.galleria_item_bg);
				vh.cartWrapper.setBackgroundResource(R.color.primary);
				vh.cartQ.setText("0");
				vh.cartRemove.setVisibility(View.GONE);
				vh.dettaglio.setVisibility(View.GONE);

			}
		}
	}


	private void removeItemFromCart(VH vh, DataListItem item){
		if (cart != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(vh.itemView.getContext());
			builder.setMessage(R.string.REMOVE_FROM_CART);
			// The item leaves the cart only on the positive button; cancel just closes the dialog.
			builder.setPositiveButton(R.string.DELETE, (dialog, which) -> cart.removeItem(syncone, item.gguid));
			builder.setNegativeButton(R.string.CANCEL, null);
			builder.show();
		}
	}

}
