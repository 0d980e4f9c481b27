/*
 * Shows a module's cart and keeps the list current while the screen is visible. onCreate resolves
 * the current Syncone, the module record with its cart info, and the cart for the given table, and
 * closes the screen on any failure. onStart registers for cart events and refreshes. Each
 * CartUpdated for this same cart rebuilds the parallel items and labels lists, which the adapter
 * reads by position, so binding a row needs no database access.
 */
package info.done.nios4.moduli.cart;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import info.done.nios4.R;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.reminders.ReminderNotificationReceiverActivity;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * The rows of a module's cart with their quantities: empty the cart, or confirm it into a document
 * (CartUtils.confirmCart).
 */
public class CartSummaryActivity extends ReminderNotificationReceiverActivity {

	RecyclerView list;
	View listEmpty;
	TextView cartBadge;
	TextView buttonConfirm;

	private Syncone syncone;
	private ContentValues moduloInfo;
	private CartModuloInfo cartInfo;
	private String cartTablename;
	private Cart cart;
	private final List<Cart.Item> items = new ArrayList<>();
	/** Per item: its title and its variant's (or null). */
	private final List<String[]> labels = new ArrayList<>();

	/**
	 * The table name and the module gguid travel as the tablename and modulo_gguid extras that
	 * onCreate reads back.
	 */
	public static void startActivity(Context context, String cartTablename, String moduloGguid) {
		context.startActivity(new Intent(context, CartSummaryActivity.class)
				.putExtra("tablename", cartTablename)
				.putExtra("modulo_gguid", moduloGguid));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cart_summary);
		ButterKnife.bind(this);

		try {
			syncone = DatabaseManager.getCurrentSynconeNN(this);
			moduloInfo = syncone.modelForTable("so_forms", getIntent().getStringExtra("modulo_gguid"));
			// A missing module is turned into an exception so that it takes the same error path as
			// a failing lookup.
			if (moduloInfo == null) throw new NullPointerException();
			cartInfo = new CartModuloInfo(syncone, moduloInfo);
			cartTablename = getIntent().getStringExtra("tablename");
			cart = CartManager.get().getCart(syncone, cartTablename);
		} catch (Exception e) {
			Timber.e(e);
			Toast.makeText(this, R.string.GENERIC_ERROR, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(new Adapter());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered only between onStart and onStop, so events arrive only while the screen is
		// visible. The refresh here picks up changes made while it was stopped.
		EventBus.getDefault().register(this);
		updateCart();
	}

	@Override
	protected void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCartUpdated(CartManager.CartUpdated event) {
		// Compares by identity: only updates of the exact Cart object loaded in onCreate trigger a
		// refresh.
		if (event.getCart() == cart) updateCart();
	}

	private void updateCart() {
		// Without a cart there is nothing to show, and the lists stay as they are.
		if (cart == null) return;
		items.clear();
		items.addAll(cart.getItems());
		labels.clear();
		// The database is closed afterwards only when doClose is true, so a connection that was
		// already open stays open across the title lookups.
		boolean doClose = syncone.openDatabase();
		for (Cart.Item item : items) {
			// labels gets one entry per item in the same order, so index k in both lists describes
			// the same row. The variant label is looked up only when the module has variants and
			// the item names one.
			labels.add(new String[]{title(cartTablename, item.gguid),
					cartInfo.hasVarianti() && item.gguidSecondario != null ? title(cartInfo.getVariantiTablename(), item.gguidSecondario) : null});
		}
		if (doClose) syncone.closeDatabase();
		list.getAdapter().notifyDataSetChanged();
		CartUtils.cartIconUpdateBadge(null, cart, cartBadge, cartBadge, false);
		ViewUtils.setVisibility(listEmpty, items.isEmpty());
		ViewUtils.setVisibility(list, !items.isEmpty());
		// An empty cart cannot be confirmed.
		buttonConfirm.setEnabled(!items.isEmpty());
	}

	void confirmCart(View v) {
		CartUtils.confirmCart(this, moduloInfo, cartInfo, cartInfo.getDocumento(), cartTablename);
	}

	void deleteCart() {
		cart.empty(syncone);
	}

	void close() {
		finish();
	}

	@Override
	protected void notificationGoRequest(ReminderNotificationReceiverActivity.Callback callback) {
		finish();
		// finish runs first, so this screen is gone before the callback opens its target.
		callback.go(this);
	}

	/** The record's title as its table's list shows it, else its gguid. */
	private String title(String tablename, String gguid) {
		ContentValues record = syncone.modelForTable(tablename, gguid);
		ContentValues tableInfo = Syncone.getFirst(syncone.modelForTable("so_tables", null, null, "tablename = ? COLLATE NOCASE", new String[]{tablename}));
		if (record == null || tableInfo == null) return gguid;
		return CartPopupActivity.buildItem(this, syncone, moduloInfo, tableInfo, record).title.getText();
	}

	private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.item_cart_summary, parent, false)) {};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			Cart.Item item = items.get(position);
			String variante = labels.get(position)[1];

			((TextView) holder.itemView.findViewById(R.id.title)).setText(labels.get(position)[0]);
			TextView subtitle = holder.itemView.findViewById(R.id.subtitle);
			subtitle.setText(variante);
			ViewUtils.setVisibility(subtitle, variante != null);
			((TextView) holder.itemView.findViewById(R.id.value)).setText(Math.abs(item.q - Math.round(item.q)) < 0.00001 ? String.valueOf(Math.round(item.q)) : String.valueOf(item.q));
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
	}
}
