package info.done.nios4.script;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import info.done.nios4.moduli.cart.Cart;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeUsersProvider;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.luaj.vm2.LuaBoolean;
import org.luaj.vm2.LuaInteger;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;

/**
 * <p>Objects and functions exposed to Lua scripts, together with a shared parameter store.</p>
 */
public final class ScriptLibrary {
	/**
	 * Shared by every script in the process; entries stay until clearParams() is called or the
	 * same key is set again.
	 */
	private static final Map<String, LuaValue> params = new HashMap<>();

	/**
	 * Get a parameter value
	 *
	 * @param key the key corresponding to the parameter
	 * @return the corresponding LuaValue or null if missing
	 */
	public static LuaValue getParam(@NonNull String key) {
		return params.get(key);
	}

	/**
	 * Set a parameter value
	 *
	 * @param key   the key corresponding to the parameter
	 * @param value the value to set
	 */
	public static void setParam(@NonNull String key, @NonNull LuaValue value) {
		params.put(key, value);
	}

	/**
	 * Clear all parameters
	 */
	public static void clearParams() {
		params.clear();
	}

	/**
	 * Lua object describing a PDF page and a touch on it, with functions to highlight parts of the page
	 */
	public static class PdfPage extends LuaTable {
		/**
		 * touchistap and touchislongpress are always opposites. A blank page gguid is stored as
		 * "", but the highlight callbacks receive pageGguid unchanged.
		 */
		public PdfPage(WeakReference<Implementation> impl,
					   final String pageGguid,
					   final float pW,
					   final float pH,
					   final float x,
					   final float y,
					   final boolean isLongPress,
					   final Script script) {
			set("pagegguid", StringUtils.defaultIfBlank(pageGguid, ""));
			set("width", pW);
			set("height", pH);
			set("touchx", x);
			set("touchy", y);
			set("touchistap", LuaBoolean.valueOf(!isLongPress));
			set("touchislongpress", LuaBoolean.valueOf(isLongPress));

			set("highlightcircle", new VarArgFunction() {
				@Override
				public Varargs invoke(Varargs args) {
					float x = args.tofloat(1);
					float y = args.tofloat(2);
					int color = args.toint(3);
					// Default radius is a twentieth of the page width, e.g. width 600 gives 30.
					float radius = args.isnil(4) ? pW / 20 : args.tofloat(4);

					// The highlight runs later on the UI thread. If the implementation has been
					// collected by then, nothing is drawn.
					script.runOnUiThread(() -> {
						Implementation i = impl.get();
						if (i != null) i.highlightPageCircle(pageGguid, x, y, color, radius);
					});
					return NIL;
				}
			});
			set("highlightarea", new VarArgFunction() {
				@Override
				public Varargs invoke(Varargs args) {
					float x = args.tofloat(1);
					float y = args.tofloat(2);
					int color = args.toint(3);
					float zoom = args.tofloat(4);
					float radius = args.tofloat(5);

					script.runOnUiThread(() -> {
						Implementation i = impl.get();
						if (i != null) i.highlightPageArea(pageGguid, x, y, color, zoom, radius);
					});
					return NIL;
				}
			});
		}

		public interface Implementation {
			void highlightPageCircle(String pageGUID, float x, float y, int color, float radius);

			void highlightPageArea(String pageGUID, float x, float y, int color, float zoom, float radius);
		}
	}

	/**
	 * Lua object that runs a sub-script, waits for it and exposes its error
	 */
	public static class SubScript extends LuaTable {
		/**
		 * These are written only in onScriptError, and nothing here resets them.
		 */
		protected String subScriptErrorCode = null;
		protected String subScriptErrorMessage = null;

		public SubScript(@NonNull Script subScript, @NonNull Script runningScript) {
			set("execute", new ZeroArgFunction() {
				@Override
				public LuaValue call() {
					// The listener is attached before start() so that completion or an error is
					// not missed. Each execute() call adds another listener.
					subScript.addListener(new Script.SimpleListener() {
						@Override
						public void onScriptError(Script script, String mistake, String message) {
							subScriptErrorCode = mistake;
							subScriptErrorMessage = message;
							runningScript.resume();
						}

						@Override
						public void onScriptCompleted(Script script) {
							runningScript.resume();
						}
					});
					subScript.start();

					// Suspends the calling script until one of the listener callbacks resumes it.
					runningScript.yield();

					return NIL;
				}
			});
			set("errorn", new ZeroArgFunction() {
				@Override
				public LuaValue call() {
					LuaTable t = new LuaTable();
					// Blank codes and messages come back as nil.
					t.set("errorcode", StringUtils.isNotBlank(subScriptErrorCode) ? valueOf(subScriptErrorCode) : NIL);
					t.set("errormessage", StringUtils.isNotBlank(subScriptErrorMessage) ? valueOf(subScriptErrorMessage) : NIL);
					return t;
				}
			});
		}
	}

	public static class DataUser extends LuaTable {
		public DataUser(final SynconeUsersProvider.User user) {
			set("getusername", new ZeroArgFunction() {
				@NonNull
				@Override
				public LuaValue call() {
					// getusername returns the user's email.
					return valueOf(user.email);
				}
			});
			set("getusercategory", new ZeroArgFunction() {
				@NonNull
				@Override
				public LuaValue call() {
					return valueOf(user.category);
				}
			});
			set("getuserid", new ZeroArgFunction() {
				@NonNull
				@Override
				public LuaValue call() {
					return valueOf(user.id);
				}
			});
			set("getstringuserid", new ZeroArgFunction() {
				@NonNull
				@Override
				public LuaValue call() {
					return valueOf(String.valueOf(user.id));
				}
			});
			set("userdisplayname", new ZeroArgFunction() {
				@NonNull
				@Override
				public LuaValue call() {
					return valueOf(user.displayName);
				}
			});
			set("userinitials", new ZeroArgFunction() {
				@NonNull
				@Override
				public LuaValue call() {
					return valueOf(user.initials);
				}
			});
			set("usereasy", new ZeroArgFunction() {
				@NonNull
				@Override
				public LuaValue call() {
					return valueOf(user.easy);
				}
			});
		}
	}

	/**
	 * CartAction metatable, which tells the script which rows are hit, their quantities and the step
	 */
	public static class CartAction extends LuaTable {
		public CartAction(final List<Integer> rowsIndexes, final List<Double> quantities, final double increment) {
			// Values are computed on each read. "index" is 0 unless exactly one row is hit, e.g.
			// row 2 gives 3. "qty" is 0.0 unless there is exactly one quantity.
			setmetatable(new ScriptLibraryUtils.PropertiesMetatable() {
				{
					set("index", () -> valueOf(rowsIndexes.size() == 1 ? rowsIndexes.get(0) + 1 : 0)); //devo aggiungere 1 perche i lua index partono con 1
					set("qty", () -> valueOf(quantities.size() == 1 ? quantities.get(0) : 0.0));
					set("multi_index", () -> ScriptLibraryUtils.getLuaValueFromIntegersList(rowsIndexes, 1));
					set("multi_qty", () -> ScriptLibraryUtils.getLuaValueFromDoublesList(quantities));
					set("step", () -> valueOf(increment));
				}
			});
		}
	}

	/**
	 * A single cart row as returned by getrows(). CartTable.rows holds a list of these objects.
	 */
	public static class CartRow extends LuaTable {
		protected String gguid, gguidSecondario;
		protected double q;

		public CartRow(final Cart.Item cartItem) {
			gguid = cartItem.gguid;
			// A blank secondary gguid is stored as "", so the identifier ends in "|".
			gguidSecondario = StringUtils.defaultIfBlank(cartItem.gguidSecondario, "");
			q = cartItem.q;

			set("getvalue", new OneArgFunction() {
				@Override
				@NonNull
				public LuaValue call(@NonNull LuaValue key) {
					switch (key.tojstring()) {
						case "gguid":
							return valueOf(gguid);
						case "gguid2":
							return valueOf(gguidSecondario);
						case "qty":
							return valueOf(q);
						default:
							return NIL;
					}
				}
			});
			set("setvalue", new TwoArgFunction() {
				@Override
				@NonNull
				public LuaValue call(@NonNull LuaValue key, @NonNull LuaValue value) {
					switch (key.tojstring()) {
						case "gguid":
							gguid = StringUtils.defaultIfBlank(value.tojstring(), "");
							break;
						case "gguid2":
							gguidSecondario = StringUtils.defaultIfBlank(value.tojstring(), "");
							break;
						case "qty":
							q = value.todouble();
							break;
					}
					return NIL;
				}
			});
			set("cartrowidentifier", new ZeroArgFunction() {
				@NonNull
				@Override
				public LuaValue call() {
					return valueOf(getIdentifier());
				}
			});
		}

		protected String getIdentifier() {
			// Gives "gguid|gguid2", or "gguid|" when there is no secondary gguid, e.g. "X1|".
			return (gguid == null ? "" : gguid) + "|" + (gguidSecondario == null ? "" : gguidSecondario);
		}
	}

	/**
	 * Lua wrapper for the real cart, with its functions and rows.
	 */
	public static class CartTable extends LuaTable {
		/**
		 * Built once from the cart's items. getrows, setcartrowqty and clearcartrows change this
		 * list, not the cart.
		 */
		final List<CartRow> rows;

		public CartTable(final Syncone syncone, final Cart cart) {
			rows = new ArrayList<>();
			List<Cart.Item> itemList = cart.getItems();
			for (Cart.Item cartItem : itemList) {
				rows.add(new CartRow(cartItem));
			}

			set("getrows", new ZeroArgFunction() {
				@NonNull
				@Override
				public LuaValue call() {
					// The returned Lua list holds the same CartRow objects, so setvalue on an
					// element changes the row that saveCart writes.
					CartRow[] rowsArray = rows.toArray(new CartRow[0]);
					return listOf(rowsArray);
				}
			});
			set("setcartrowqty", new TwoArgFunction() {
				@Override
				@NonNull
				public LuaValue call(@NonNull LuaValue identifier, @NonNull LuaValue qty) {
					CartRow r = getCartRowWithIdentifier(identifier.tojstring());
					if (r == null) { //then add a new row
						String gguid = null, gguid2 = null;
						// "X1|Y2" splits into gguid "X1" and gguid2 "Y2". When gguid is blank no
						// row is added and the call still returns nil.
						String[] split = StringUtils.splitByWholeSeparator(identifier.tojstring(), "|");
						if (split.length > 0) gguid = split[0];
						if (split.length > 1) gguid2 = split[1];
						if (StringUtils.isNotBlank(gguid)) {
							Cart.Item cartItem = new Cart.Item(gguid, gguid2, qty.todouble());
							CartRow row = new CartRow(cartItem);
							rows.add(row);
						}

					} else r.q = qty.todouble();
					return NIL;
				}
			});
			set("cartrowwithidentifier", new OneArgFunction() {
				@NonNull
				@Override
				public LuaValue call(@NonNull LuaValue identifier) {
					LuaValue luaRow = getCartRowWithIdentifier(identifier.tojstring());
					return luaRow == null ? NIL : luaRow;
				}
			});
			set("countrows", new ZeroArgFunction() {
				@NonNull
				@Override
				public LuaValue call() {
					return LuaInteger.valueOf(rows.size());
				}
			});
			set("clearcartrows", new ZeroArgFunction() {
				@NonNull
				@Override
				public LuaValue call() {
					rows.clear();
					return NIL;
				}
			});
			set("savecart", new ZeroArgFunction() {
				@NonNull
				@Override
				public LuaValue call() {
					saveCart(syncone, cart);
					return NIL;
				}
			});
		}

		/**
		 * Returns the 0-based index of the added row.
		 */
		public int addRow(Cart.Item newCartItem) {
			rows.add(new CartRow(newCartItem));
			return rows.size() - 1;
		}

		@Nullable
		public CartRow getCartRowWithIdentifier(String identifier) {
			for (CartRow r : rows) {
				// Trailing "|" is stripped on both sides and case is ignored, so "ab12" matches a
				// row whose identifier is "AB12|".
				if (StringUtils.equalsIgnoreCase(StringUtils.stripEnd(r.getIdentifier(), "|"), StringUtils.stripEnd(identifier, "|")))
					return r;
			}
			return null;
		}

		/**
		 * The cart is emptied and then refilled from rows in list order. Edits made from Lua reach
		 * the cart only here, and empty rows save an empty cart.
		 */
		public void saveCart(Syncone syncone, Cart cart) {
			cart.empty(null);
			for (CartRow r : rows) {
				cart.setItem(null, new Cart.Item(r.gguid, r.gguidSecondario, r.q));
			}
			cart.save(syncone);
		}
	}
}
