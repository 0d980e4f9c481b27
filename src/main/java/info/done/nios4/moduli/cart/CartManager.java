/*
 * Hands out one Cart per database file and lowercased table name, creating it on first request and
 * filling it from preferences when a Syncone is given. Later requests get the same object from
 * memory and never reread preferences. Carts write themselves back through save, which stores the
 * rows as JSON and posts CartUpdated on the default EventBus.
 */
package info.done.nios4.moduli.cart;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import info.done.syncone.Syncone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the carts of each database, one per table name, saved in the "carts" preferences. Every
 * saved change posts CartUpdated.
 */
public class CartManager {

	public static class CartUpdated {
		private final Cart cart;

		public CartUpdated(Cart cart) {
			this.cart = cart;
		}

		public Cart getCart() {
			return cart;
		}
	}

	private static final String PREFERENCES = "carts";
	private static CartManager instance = null;

	private final Map<String, Cart> carts = new HashMap<>();

	/**
	 * Created lazily; synchronized so two threads cannot create two managers.
	 */
	public static synchronized CartManager get() {
		if (instance == null) instance = new CartManager();
		return instance;
	}

	/** The cart of the module's table. */
	public Cart getCart(@Nullable Syncone syncone, @Nullable ContentValues modulo) {
		return getCart(syncone, modulo != null ? modulo.getAsString("tablename") : null);
	}

	public synchronized Cart getCart(@Nullable Syncone syncone, @Nullable String tablename) {
		tablename = StringUtils.defaultString(tablename);
		String key = key(syncone, tablename);
		Cart cart = carts.get(key);
		if (cart == null) {
			cart = new Cart(tablename);
			// With a null Syncone the cart starts empty and is cached under a key with no database
			// name, apart from any database's cart.
			if (syncone != null) cart.load(read(preferences(syncone).getString(key, null)));
			carts.put(key, cart);
		}
		return cart;
	}

	synchronized void save(@NonNull Syncone syncone, @NonNull Cart cart) {
		JSONArray json = new JSONArray();
		try {
			for (Cart.Item item : cart.getItems()) {
				// A null variant is stored as "" and read back as null, e.g.
				// {"gguid":"A1","gguid2":"","q":2.0}.
				json.put(new JSONObject().put("gguid", item.gguid).put("gguid2", StringUtils.defaultString(item.gguidSecondario)).put("q", item.q));
			}
		} catch (JSONException ignored) {}
		// apply writes in the background; the event is posted right after, so listeners see the
		// in-memory cart.
		preferences(syncone).edit().putString(key(syncone, cart.getTablename()), json.toString()).apply();
		EventBus.getDefault().post(new CartUpdated(cart));
	}

	private static String key(@Nullable Syncone syncone, String tablename) {
		// Example: database file "shop.db" and table "Articoli" give "shop.db/articoli", so the
		// case of a table name does not split carts.
		return (syncone != null ? syncone.getDatabaseFileName() : "") + "/" + tablename.toLowerCase(Locale.ROOT);
	}

	private static SharedPreferences preferences(Syncone syncone) {
		return syncone.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static List<Cart.Item> read(@Nullable String value) {
		List<Cart.Item> items = new ArrayList<>();
		try {
			// A blank or missing value reads as an empty array; on malformed JSON the rows parsed
			// before the error are kept.
			JSONArray json = new JSONArray(StringUtils.defaultIfBlank(value, "[]"));
			for (int i = 0; i < json.length(); i++) {
				JSONObject item = json.getJSONObject(i);
				items.add(new Cart.Item(item.getString("gguid"), StringUtils.trimToNull(item.optString("gguid2")), item.getDouble("q")));
			}
		} catch (JSONException ignored) {}
		return items;
	}
}
