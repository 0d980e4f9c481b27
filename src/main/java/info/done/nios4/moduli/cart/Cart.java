/*
 * Rows are matched by gguid and variant, ignoring case, with a null variant equal to an empty one.
 * Every change goes through setItem, removeItem or empty, which save through CartManager when
 * given a Syncone; load replaces the rows without saving. Callers get copies of the row list, so
 * they cannot change it except through these methods.
 */
package info.done.nios4.moduli.cart;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import info.done.syncone.Syncone;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A named cart (the name is the module's table): one row per item gguid and secondary gguid
 * (variant), with its quantity. Changes made with a Syncone are saved at once; with null they stay
 * in memory until save(). Scripts change carts from their own thread, so access is synchronized.
 */
public class Cart {

	public static class Item {
		public String gguid, gguidSecondario;
		public double q;

		public Item(String gguid, @Nullable String gguidSecondario, double q) {
			this.gguid = gguid;
			this.gguidSecondario = gguidSecondario;
			this.q = q;
		}

		/**
		 * gguid "A1" matches "a1", and a null variant matches "" but not "V".
		 */
		boolean matches(String gguid, @Nullable String gguidSecondario) {
			return StringUtils.equalsIgnoreCase(this.gguid, gguid)
					&& StringUtils.equalsIgnoreCase(StringUtils.defaultString(this.gguidSecondario), StringUtils.defaultString(gguidSecondario));
		}
	}

	private final String tablename;
	private final List<Item> items = new ArrayList<>();

	Cart(@NonNull String tablename) {
		this.tablename = tablename;
	}

	public String getTablename() {
		return tablename;
	}

	/**
	 * A copy taken under the lock, so callers can iterate it while scripts change the cart.
	 */
	public synchronized List<Item> getItems() {
		return new ArrayList<>(items);
	}

	public synchronized boolean isEmpty() {
		return items.isEmpty();
	}

	/**
	 * Counts rows, not quantities: two variants of one item with 3 each show "2".
	 */
	public synchronized String getBadgeText() {
		return String.valueOf(items.size());
	}

	public synchronized int getItemIndex(String gguid, @Nullable String gguidSecondario) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(gguid, gguidSecondario)) return i;
		}
		return -1;
	}

	/** The item's total over all its variants. */
	public synchronized double getItemQuantity(String gguid) {
		double q = 0;
		for (Item item : items) {
			if (StringUtils.equalsIgnoreCase(item.gguid, gguid)) q += item.q;
		}
		return q;
	}

	public synchronized double getItemQuantity(String gguid, @Nullable String gguidSecondario) {
		int index = getItemIndex(gguid, gguidSecondario);
		return index == -1 ? 0 : items.get(index).q;
	}

	/** Sets the row's quantity; zero or less removes the row. */
	public synchronized void setItem(@Nullable Syncone syncone, Item item) {
		// A blank gguid is ignored, and nothing is saved.
		if (StringUtils.isBlank(item.gguid)) return;
		int index = getItemIndex(item.gguid, item.gguidSecondario);
		if (item.q <= 0) {
			if (index != -1) items.remove(index);
		} else if (index != -1) {
			items.get(index).q = item.q;
		} else {
			// Stores a new Item, so the caller's object is never held by the cart.
			items.add(new Item(item.gguid, item.gguidSecondario, item.q));
		}
		if (syncone != null) save(syncone);
	}

	/** Adds the quantity to the row's. */
	public synchronized void addItem(@Nullable Syncone syncone, Item item) {
		// Example: a row at 3 plus q 2 sets 5; plus q -3 sets 0 and removes the row. The locks are
		// reentrant, so the nested synchronized calls do not block.
		setItem(syncone, new Item(item.gguid, item.gguidSecondario, getItemQuantity(item.gguid, item.gguidSecondario) + item.q));
	}

	/** Removes the item with all its variants. */
	public synchronized void removeItem(@Nullable Syncone syncone, String gguid) {
		for (Iterator<Item> i = items.iterator(); i.hasNext(); ) {
			if (StringUtils.equalsIgnoreCase(i.next().gguid, gguid)) i.remove();
		}
		if (syncone != null) save(syncone);
	}

	public synchronized void empty(@Nullable Syncone syncone) {
		items.clear();
		if (syncone != null) save(syncone);
	}

	/**
	 * Not synchronized itself; CartManager.save reads the rows through getItems, which takes the
	 * lock.
	 */
	public void save(@NonNull Syncone syncone) {
		CartManager.get().save(syncone, this);
	}

	/**
	 * Used by CartManager when it creates the cart; it neither saves nor posts an update.
	 */
	synchronized void load(List<Item> items) {
		this.items.clear();
		this.items.addAll(items);
	}
}
