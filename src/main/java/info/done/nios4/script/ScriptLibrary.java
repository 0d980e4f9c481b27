/*
 * Builds the Lua-side objects that scripts work with: each nested class is a LuaTable whose keys
 * hold Java function objects or metatable-backed properties, wired to the Syncone database layer,
 * the Android UI and EventBus. Program is the entry object, and its factory functions create the
 * other tables (forms, e-mails, XML documents, HTTP requests, notifications, carts, subscripts);
 * DataView, TableView, DataTable and DataRow wrap records and field maps so scripts can read and
 * write them. Calls that must touch the UI post work with script.runOnUiThread and then suspend
 * the script with script.yield, and a UI callback or an EventBus handler later calls
 * script.resume, whose values become the result of yield. Screens opened this way carry a random
 * uid so that only the matching object resumes, and each handler unregisters from EventBus before
 * resuming. A static map, shared by every Program in the process, holds the values scripts
 * exchange through setparam and getparam.
 */
package info.done.nios4.script;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.util.Pair;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import co.nedim.maildroidx.MaildroidX;
import co.nedim.maildroidx.MaildroidXType;
import com.lorenzostanco.utils.Request;
import info.done.nios4.R;
import info.done.nios4.editing.ContatoriUtils;
import info.done.nios4.editing.FragmentSaveableWithChanges;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.editing.editor.CampoEditorSottotabellaActivity;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.home.HomeUtils;
import info.done.nios4.home.sidebar.SidebarFragment;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.MasterWS;
import info.done.nios4.master.User;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.moduli.cart.Cart;
import info.done.nios4.moduli.cart.CartManager;
import info.done.nios4.moduli.cart.CartPopupActivity;
import info.done.nios4.moduli.cataloghi.CatalogoActivity;
import info.done.nios4.moduli.cataloghi.utils.CatalogoUtils;
import info.done.nios4.moduli.common.DataListItem;
import info.done.nios4.moduli.html.NiosHtmlPopupActivity;
import info.done.nios4.purchase.PurchaseUtils;
import info.done.nios4.reminders.ReminderUtils;
import info.done.nios4.report.ReportUtils;
import info.done.nios4.stampa.PrintManager;
import info.done.nios4.stampa.PrintManagerUI;
import info.done.nios4.utils.geo.GeoLocationDialogFragment;
import info.done.nios4.utils.io.Base64Utils;
import info.done.nios4.utils.nfc.NfcReaderActivity;
import info.done.nios4.utils.sql.SQLUtils;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.nios4.welcome.LoginActivity;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeContatore;
import info.done.syncone.SynconeCostantiProvider;
import info.done.syncone.SynconeElencoProvider;
import info.done.syncone.SynconeEvents;
import info.done.syncone.SynconeFileManager;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeTranslations;
import info.done.syncone.SynconeUsersProvider;
import info.done.syncone.SynconeUtils;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.luaj.vm2.LuaBoolean;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaInteger;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;
import org.luaj.vm2.lib.jse.CoerceLuaToJava;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import pl.aprilapps.easyphotopicker.EasyImage;
import timber.log.Timber;

/**
 * <p>Objects and functions exposed to Lua scripts, together with a shared parameter store.</p>
 * <p>Implementazione delle funzioni della libreria standard di Nios4,
 * quelle che sono disponibili automaticamente ai programmi Lua</p>
 * <p>Factory class used to create, inside a script, instances of complex objects, tables, and
 * functions that modules can use. <br>
 * See the nested classes.
 */
public final class ScriptLibrary {
	/**
	 * Backing store for Program's getparam, setparam and clearparam. Because it is static, a value
	 * set by one script stays visible to any later script in the same process until some script
	 * calls clearparam.
	 */
	private static final Map<String, LuaValue> params = new HashMap<>();

	/**
	 * Get a parameter value
	 *
	 * @param key the key corresponding to the parameter
	 * @return the corresponding LuaValue or null if missing
	 */
	public static LuaValue getParam(@NonNull String key) {
		// Returns Java null, not LuaValue.NIL, for a key that was never set; Program.getparam
		// turns that null into NIL before handing it to Lua.
		return params.get(key);
	}

	/**
	 * Set a parameter value
	 *
	 * @param key   the key corresponding to the parameter
	 * @param value the value to set
	 */
	public static void setParam(@NonNull String key, @NonNull LuaValue value) {
		// Replaces any earlier value stored under the same key.
		params.put(key, value);
	}

	/**
	 * Clear all parameters
	 */
	public static void clearParams() {
		// Empties the map for every script at once, not only for the caller.
		params.clear();
	}

	/**
	 * Lua object describing a PDF page and a touch on it, with functions to highlight parts of the page
	 */
	public static class PdfPage extends LuaTable {
		/**
		 * Stores the page size and the touch point as plain table fields, then adds two drawing
		 * functions. The Implementation is held through a weak reference, so once the page viewer
		 * has been released the highlight calls quietly do nothing instead of keeping the viewer
		 * in memory.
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
					// Arguments are x, y, color and an optional radius; a missing x, y or color
					// converts to 0 through tofloat/toint.
					float x = args.tofloat(1);
					float y = args.tofloat(2);
					int color = args.toint(3);
					// Without a fourth argument the radius is a twentieth of the page width, e.g.
					// a page 600 wide gives a radius of 30.
					float radius = args.isnil(4) ? pW / 20 : args.tofloat(4);

					// Drawing must happen on the UI thread; the script does not yield here, so it
					// carries on without waiting for the highlight to appear.
					script.runOnUiThread(() -> {
						Implementation i = impl.get();
						// The weak reference is read inside the UI task, at the moment of drawing,
						// so a viewer released in between is skipped.
						if (i != null) i.highlightPageCircle(pageGguid, x, y, color, radius);
					});
					return NIL;
				}
			});
			set("highlightarea", new VarArgFunction() {
				@Override
				public Varargs invoke(Varargs args) {
					// Unlike highlightcircle, every argument here is read as given: a missing zoom
					// or radius becomes 0 rather than a default.
					float x = args.tofloat(1);
					float y = args.tofloat(2);
					int color = args.toint(3);
					float zoom = args.tofloat(4);
					float radius = args.tofloat(5);

					// Same fire-and-forget pattern as highlightcircle: posted to the UI thread, no
					// yield.
					script.runOnUiThread(() -> {
						Implementation i = impl.get();
						if (i != null) i.highlightPageArea(pageGguid, x, y, color, zoom, radius);
					});
					return NIL;
				}
			});
		}

		/**
		 * Implemented by the page viewer that receives the highlight requests; each call arrives
		 * on the UI thread.
		 */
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
		 * These are written in onScriptError and reset by each execute(), so they tell of the
		 * last run.
		 */
		protected String subScriptErrorCode = null;
		protected String subScriptErrorMessage = null;

		/**
		 * subScript is the script to run; runningScript is the caller, which is suspended during
		 * each execute and resumed by the listener below.
		 */
		public SubScript(@NonNull Script subScript, @NonNull Script runningScript) {
			// The listener is attached once, before any start(), so that completion or an error
			// is not missed and each run resumes the calling script once.
			subScript.addListener(new Script.SimpleListener() {
				@Override
				public void onScriptError(Script script, String code, String message) {
					// The error is recorded before resuming, so an errorn call right after execute
					// returns already sees it.
					subScriptErrorCode = code;
					subScriptErrorMessage = message;
					// Resuming the caller ends the yield made in execute.
					runningScript.resume();
				}

				@Override
				public void onScriptCompleted(Script script) {
					// A normal completion leaves the error fields as execute cleared them, so
					// errorn then reports nil for both.
					runningScript.resume();
				}
			});
			set("execute", new ZeroArgFunction() {
				@Override
				public LuaValue call() {
					// Clearing first keeps an error from an earlier run from showing up after a
					// successful one.
					subScriptErrorCode = null;
					subScriptErrorMessage = null;
					// Start comes before yield so the caller is parked only once the sub-script
					// has been launched; the listener then brings it back.
					subScript.start();

					// The calling script stops here until onScriptError or onScriptCompleted
					// resumes it.
					runningScript.yield();

					return NIL;
				}
			});
			set("errorn", new ZeroArgFunction() {
				@Override
				public LuaValue call() {
					LuaTable t = new LuaTable();
					// A blank code or message is reported as nil, so an empty string from the
					// sub-script looks the same as no error at all.
					t.set("errorcode", StringUtils.isNotBlank(subScriptErrorCode) ? valueOf(subScriptErrorCode) : NIL);
					t.set("errormessage", StringUtils.isNotBlank(subScriptErrorMessage) ? valueOf(subScriptErrorMessage) : NIL);
					return t;
				}
			});
		}
	}

	/**
	 * Read-only view of one user record: each function returns a single field of the captured
	 * SynconeUsersProvider.User, as built by Program's newdatauser and searchdatauser.
	 */
	public static class DataUser extends LuaTable {
		public DataUser(final SynconeUsersProvider.User user) {
			set("getusername", new ZeroArgFunction() {
				@NonNull
				@Override
				public LuaValue call() {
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
					// Same id as getuserid but as text, e.g. id 42 gives "42".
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
		/**
		 * Each property below is computed when the script reads it, from lists captured at
		 * construction; rowsIndexes holds 0-based row positions.
		 */
		public CartAction(final List<Integer> rowsIndexes, final List<Double> quantities, final double increment) {
			// With exactly one row, index is that row's position plus one and qty is its quantity,
			// e.g. rowsIndexes [2] gives index 3; with zero or several rows both fall back to 0,
			// and scripts should use multi_index and multi_qty instead.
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
		/**
		 * Working copies of the cart item's keys; script edits change these fields only, and the
		 * real Cart sees them when CartTable.saveCart runs.
		 */
		protected String gguid, gguidSecondario;
		/**
		 * Quantity of the row; replaced (not added to) by setvalue("qty", ...) and setcartrowqty.
		 */
		protected double q;

		public CartRow(final Cart.Item cartItem) {
			gguid = cartItem.gguid;
			// A blank secondary key is normalised to "" so the identifier always has a defined
			// second half.
			gguidSecondario = StringUtils.defaultIfBlank(cartItem.gguidSecondario, "");
			q = cartItem.q;

			set("getvalue", new OneArgFunction() {
				@Override
				@NonNull
				public LuaValue call(@NonNull LuaValue key) {
					// Recognises the keys "gguid", "gguid2" and "qty"; any other key returns nil.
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
					// Unknown keys are silently ignored; a blank string written to either key
					// becomes "".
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

		/**
		 * Joins both keys with "|", e.g. gguid "P7" and no secondary key give "P7|"; CartTable
		 * looks rows up by this string.
		 */
		protected String getIdentifier() {
			return (gguid == null ? "" : gguid) + "|" + (gguidSecondario == null ? "" : gguidSecondario);
		}
	}

	/**
	 * Lua wrapper for the real cart, with its functions and rows.
	 */
	public static class CartTable extends LuaTable {
		/**
		 * Snapshot of the cart taken at construction; all functions below work on this list, and
		 * the Cart itself changes only through savecart.
		 */
		final List<CartRow> rows;

		public CartTable(final Syncone syncone, final Cart cart) {
			// Each cart item is wrapped once, and getrows hands out these same objects, so edits
			// made through a returned row are kept for savecart.
			rows = new ArrayList<>();
			List<Cart.Item> itemList = cart.getItems();
			for (Cart.Item cartItem : itemList) {
				rows.add(new CartRow(cartItem));
			}

			set("getrows", new ZeroArgFunction() {
				@NonNull
				@Override
				public LuaValue call() {
					// A fresh array each call, but holding the same row objects; listOf turns it
					// into a 1-based Lua list.
					CartRow[] rowsArray = rows.toArray(new CartRow[0]);
					return listOf(rowsArray);
				}
			});
			set("setcartrowqty", new TwoArgFunction() {
				@Override
				@NonNull
				public LuaValue call(@NonNull LuaValue identifier, @NonNull LuaValue qty) {
					// An existing row has its quantity replaced; otherwise a new row is built from
					// the identifier.
					CartRow r = getCartRowWithIdentifier(identifier.tojstring());
					if (r == null) { //then add a new row
						String gguid = null, gguid2 = null;
						// The identifier is split at "|", e.g. "P7|V2" gives gguid "P7" and
						// secondary "V2", while "P7" alone leaves the secondary null, which
						// CartRow turns into "".
						String[] split = StringUtils.splitByWholeSeparator(identifier.tojstring(), "|");
						if (split.length > 0) gguid = split[0];
						if (split.length > 1) gguid2 = split[1];
						// An identifier with a blank first part adds nothing, so
						// setcartrowqty("|V2", 3) is a no-op.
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
					// Returns the row object itself, so changes made through it stay in this
					// table.
					return luaRow == null ? NIL : luaRow;
				}
			});
			set("countrows", new ZeroArgFunction() {
				@NonNull
				@Override
				public LuaValue call() {
					// Counts the local rows, including ones added or cleared by the script since
					// construction.
					return LuaInteger.valueOf(rows.size());
				}
			});
			set("clearcartrows", new ZeroArgFunction() {
				@NonNull
				@Override
				public LuaValue call() {
					// Only the local list is emptied; the stored cart stays as it was until
					// savecart.
					rows.clear();
					return NIL;
				}
			});
			set("savecart", new ZeroArgFunction() {
				@NonNull
				@Override
				public LuaValue call() {
					// Writes the local rows back over the cart this table was built from.
					saveCart(syncone, cart);
					return NIL;
				}
			});
		}

		/**
		 * Returns the 0-based position of the appended row, e.g. 0 for the first row of an empty
		 * table.
		 */
		public int addRow(Cart.Item newCartItem) {
			rows.add(new CartRow(newCartItem));
			return rows.size() - 1;
		}

		@Nullable
		public CartRow getCartRowWithIdentifier(String identifier) {
			for (CartRow r : rows) {
				if (StringUtils.equalsIgnoreCase(StringUtils.stripEnd(r.getIdentifier(), "|"), StringUtils.stripEnd(identifier, "|")))
					return r;
			}
			return null;
		}

		/**
		 * Empties the cart and then re-adds every local row, so the stored cart mirrors the list
		 * exactly, including rows removed by clearcartrows.
		 */
		public void saveCart(Syncone syncone, Cart cart) {
			cart.empty(null);
			for (CartRow r : rows) {
				cart.setItem(null, new Cart.Item(r.gguid, r.gguidSecondario, r.q));
			}
			// Only this final save persists the rebuilt cart.
			cart.save(syncone);
		}
	}

  /**
   * Lua table that lets scripts create and edit reminder notifications, with its properties,
   * actions, user handling and save/delete functions.
   */
  public static class Notification extends LuaTable {

    /**
     * True until the first successful save; decides whether save asks for a new ind and whether
     * delete has a stored record to remove.
     */
    private boolean isNew = true;
    /**
     * The complete so_notifications record; properties and functions edit it in memory and save
     * writes it as one record.
     */
    private ContentValues values;
    /**
     * Filled on first use by getUsernamesByID and then kept for the lifetime of this notification.
     */
    private Map<Integer, String> USERNAMES_BY_ID_CACHE = null;

    /**
     * tap and gguidp link the notification to a record; Program passes null for both and DataView
     * passes its own table and gguid.
     */
    public Notification(final Syncone syncone, String tap, String gguidp, final Script script) {

      values = new ContentValues();
      // A new random gguid per object, so two notifications built in one script never share a
      // record.
      values.put("gguid", SynconeUtils.randomGguid());
      values.put("arc", 0);
      // The recipient list "uta" starts with only the current user's id; adduser and removeuser
      // edit it as a "|"-separated list.
      values.put("uta", String.valueOf(syncone.getUserInfo().getAsInteger("id")));
      values.put("tap", StringUtils.defaultIfBlank(tap, ""));
      values.put("gguidp", StringUtils.defaultIfBlank(gguidp, ""));
      values.put("notificationtitle", "New notification");
      values.put("notificationdescription", "Description");
      values.put("notificationtype", 1);
      // date, noticedate and dateb all start at the moment of creation, stored as TIDs.
      values.put("date", SynconeUtils.getTidFromDate(new Date()));
      values.put("noticedate", SynconeUtils.getTidFromDate(new Date()));
      values.put("remindertype", 0);
      values.put("dateb", SynconeUtils.getTidFromDate(new Date()));
      values.put("repeat", 0);
      values.put("datestop", 0L);
      values.put("read", 0);
      // param holds the action settings as a JSON object string; setParamValue rewrites it on
      // every change.
      values.put("param", "{}");

      // init metatable
      setmetatable(new ScriptLibraryUtils.PropertiesMetatable() {{
        set("gguid", () -> LuaValue.valueOf(values.getAsString("gguid")));
        set("title", new Property() {
          LuaValue get() {
            return LuaValue.valueOf(values.getAsString("notificationtitle"));
          }
          void set(LuaValue value) {
            values.put("notificationtitle", value.tojstring());
          }
        });
        set("description", new Property() {
          LuaValue get() {
            return LuaValue.valueOf(values.getAsString("notificationdescription"));
          }
          void set(LuaValue value) {
            values.put("notificationdescription", value.tojstring());
          }
        });
        set("datecreation", new Property() {
          LuaValue get() {
            // Stored as a TID, handed to the script as a timestamp.
            return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(SynconeUtils.getDateFromTid(values.getAsLong("date"))));
          }
          void set(LuaValue value) {
            // Accepts either a timestamp or a TID, as decided by getDateFromTimestampOrTID, and
            // stores a TID.
            values.put("date", SynconeUtils.getTidFromDate(ScriptLibraryUtils.getDateFromTimestampOrTID(value.tolong())));
          }
        });
        set("datenotification", new Property() {
          LuaValue get() {
            return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(SynconeUtils.getDateFromTid(values.getAsLong("noticedate"))));
          }
          void set(LuaValue value) {
            values.put("noticedate", SynconeUtils.getTidFromDate(ScriptLibraryUtils.getDateFromTimestampOrTID(value.tolong())));
          }
        });
        set("typebefore", new Property() {
          LuaValue get() {
            // Reads the stored remindertype as an integer.
            return LuaValue.valueOf(values.getAsInteger("remindertype"));
          }
          void set(LuaValue value) {
            // Setting the type also recomputes dateb from the current noticedate, so scripts must
            // set datenotification before typebefore; a later write to datereminder overrides the
            // computed value.
            values.put("remindertype", value.toint());
            values.put("dateb", ReminderUtils.tidAnticipate(values.getAsLong("noticedate"), values.getAsInteger("remindertype")));
          }
        });
        set("datereminder", new Property() {
          LuaValue get() {
            return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(SynconeUtils.getDateFromTid(values.getAsLong("dateb"))));
          }
          void set(LuaValue value) {
            values.put("dateb", SynconeUtils.getTidFromDate(ScriptLibraryUtils.getDateFromTimestampOrTID(value.tolong())));
          }
        });
        set("repetition", new Property() {
          LuaValue get() {
            return LuaValue.valueOf(values.getAsInteger("repeat"));
          }
          void set(LuaValue value) {
            values.put("repeat", value.toint());
          }
        });
        set("dateuntil", new Property() {
          LuaValue get() {
            return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(SynconeUtils.getDateFromTid(values.getAsLong("datestop"))));
          }
          void set(LuaValue value) {
            values.put("datestop", SynconeUtils.getTidFromDate(ScriptLibraryUtils.getDateFromTimestampOrTID(value.tolong())));
          }
        });
        set("read", new Property() {
          LuaValue get() {
            // Any stored value above 0 reads as true.
            return LuaValue.valueOf(values.getAsInteger("read") > 0);
          }
          void set(LuaValue value) {
            values.put("read", ScriptLibraryUtils.isTruthy(value) ? 1 : 0);
          }
        });
        set("hide", new Property() {
          LuaValue get() {
            // Any arc of 9000 or more reads as hidden; writing true stores exactly 9000 and
            // writing false stores 0.
            return LuaValue.valueOf(values.getAsInteger("arc") >= 9000);
          }
          void set(LuaValue value) {
            values.put("arc", ScriptLibraryUtils.isTruthy(value) ? 9000 : 0);
          }
        });
      }});

      // init methods

      set("actionallert", new ZeroArgFunction() {
        @Override
        public LuaValue call() {
          // Restores type 1, the value the constructor starts with; param is left as it is, so
          // TAP, GGUIDP or MAIL entries from an earlier action remain in it.
          values.put("notificationtype", 1);
          return LuaValue.NIL;
        }
      });

      set("actionopendataview", new TwoArgFunction() {
        @Override
        public LuaValue call(LuaValue tap, LuaValue gguidp) {
          // Type 3 plus the target table and record kept in param under TAP and GGUIDP; blank
          // arguments are stored as "".
          values.put("notificationtype", 3);
          setParamValue("TAP", StringUtils.defaultIfBlank(tap.tojstring(), ""));
          setParamValue("GGUIDP", StringUtils.defaultIfBlank(gguidp.tojstring(), ""));
          return LuaValue.NIL;
        }
      });

      set("actionemail", new OneArgFunction() {
        @Override
        public LuaValue call(LuaValue mail) {
          // Type 2 plus the address kept in param under MAIL.
          values.put("notificationtype", 2);
          setParamValue("MAIL", StringUtils.defaultIfBlank(mail.tojstring(), ""));
          return LuaValue.NIL;
        }
      });

      set("idtemplatemail", new OneArgFunction() {
        @Override
        public LuaValue call(LuaValue idTemplate) {
          // toint turns a non-numeric id into 0.
          setParamValue("IDTEMP", idTemplate.toint());
          return LuaValue.NIL;
        }
      });

      set("addvaluetemplatemail", new TwoArgFunction() {
        @Override
        public LuaValue call(LuaValue key, LuaValue value) {
          try {
            // get existing value templates
            JSONObject valueTemplates = getParam().optJSONObject("VALTEMP");
            if (valueTemplates == null) valueTemplates = new JSONObject();
            // add value template entry
            valueTemplates.put(key.tojstring(), CoerceLuaToJava.coerce(value, Object.class));
            setParamValue("VALTEMP", valueTemplates);
          } catch (JSONException e) {
            // value not stored
          }
          return LuaValue.NIL;
        }
      });

      set("clearvaluetemplatemail", new ZeroArgFunction() {
        @Override
        public LuaValue call() {
          // Replaces the whole VALTEMP object rather than removing keys one by one.
          setParamValue("VALTEMP", new JSONObject());
          return LuaValue.NIL;
        }
      });

      set("adduser", new OneArgFunction() {
        @Override
        public LuaValue call(LuaValue userName) {
          // get current users
          String[] users = StringUtils.split(values.getAsString("uta"), '|');
          // get list of users IDs
          Map<Integer, String> usernamesByID = getUsernamesByID(syncone);
          for (Integer id : usernamesByID.keySet()) {
            // Usernames are matched ignoring case against the cached users.
            if (StringUtils.equalsIgnoreCase(usernamesByID.get(id), userName.tojstring())) {
              // The id is appended only if absent, e.g. uta "5" plus user id 8 gives "5|8"; a user
              // already listed leaves uta unchanged.
              if (!ArrayUtils.contains(users, String.valueOf(id))) {
                values.put("uta", StringUtils.join(ArrayUtils.add(users, String.valueOf(id)), '|'));
              }
              // True means the name was found, whether or not it was newly added; an unknown name
              // returns false.
              return LuaValue.valueOf(true);
            }
          }
          return LuaValue.valueOf(false);
        }
      });

      set("removeuser", new OneArgFunction() {
        @Override
        public LuaValue call(LuaValue userName) {
          // get current users
          String[] users = StringUtils.split(values.getAsString("uta"), '|');
          // get list of users IDs
          Map<Integer, String> usernamesByID = getUsernamesByID(syncone);
          for (Integer id : usernamesByID.keySet()) {
            if (StringUtils.equalsIgnoreCase(usernamesByID.get(id), userName.tojstring())) {
              // Removes every copy of the id; like adduser, it returns true for any known name,
              // even one that was not in the list.
              values.put("uta", StringUtils.join(ArrayUtils.removeAllOccurences(users, String.valueOf(id)), '|'));
              return LuaValue.valueOf(true);
            }
          }
          return LuaValue.valueOf(false);
        }
      });

      set("listusers", new ZeroArgFunction() {
        @Override
        public LuaValue call() {
          // get current users
          String[] users = StringUtils.split(values.getAsString("uta"), '|');
          // get list of users IDs
          Map<Integer, String> usernamesByID = getUsernamesByID(syncone);
          LuaTable usersTable = new LuaTable();
          int i = 1;
          // Names come out in the cache's iteration order, not in uta order; ids in uta with no
          // cached user are left out.
          for (Integer id : usernamesByID.keySet()) {
            if (ArrayUtils.contains(users, String.valueOf(id))) {
              // Lua list positions start at 1, hence i begins at 1.
              usersTable.set(i, LuaValue.valueOf(usernamesByID.get(id)));
              i++;
            }
          }
          return usersTable;
        }
      });

      set("save", new ZeroArgFunction() {
        @Override
        public LuaValue call() {
          // assign ID
          if (isNew) {
            // The index is fetched only before the first successful save, so later saves update
            // the same record.
            values.put("ind", SynconeUtils.getNextInd(syncone,"so_notifications"));
          }
          // set system
          values.put("notificationsystem", syncone.getContext().getString(R.string.config_system));
          // save record
          boolean updated = syncone.updateRecords("so_notifications", Collections.singletonList(values));
          if (updated) {
            isNew = false;
            // Flags an automatic sync after a successful write so the notification reaches the
            // server.
            syncone.flagAutoSync();
          }
          return LuaValue.valueOf(updated);
        }
      });

      set("delete", new ZeroArgFunction() {
        @Override
        public LuaValue call() {
          boolean deleted;
          // A notification never saved has no record to delete.
          if (isNew) {
            deleted = true;
          } else {
            // Removes the stored record and, on success, flags an automatic sync; isNew is left
            // false.
            deleted = syncone.killRecords("so_notifications", Collections.singletonList(values));
            if (deleted) {
              syncone.flagAutoSync();
            }
          }
          return LuaValue.valueOf(deleted);
        }
      });

    }

    /**
     * Loads id and username of every user whose eli is 0, from so_local_users for a local database
     * and so_users otherwise, sorted by username.
     */
    private Map<Integer, String> getUsernamesByID(final Syncone syncone) {
      if (USERNAMES_BY_ID_CACHE == null) {
        // The empty map is created before the query, so if the query throws, the empty result is
        // kept and no second query is made.
        USERNAMES_BY_ID_CACHE = new HashMap<>();
        try {
          for (ContentValues user : syncone.modelForTable(syncone.getDatabase().local ? "so_local_users" : "so_users", new String[]{"username", "id"}, "username", true, "eli = 0", null)) {
            // Keyed by numeric id; uta stores these ids as strings, hence the String.valueOf
            // conversions in the callers.
            USERNAMES_BY_ID_CACHE.put(user.getAsInteger("id"), user.getAsString("username"));
          }
        } catch (Exception e) {
          // users not available, cache stays empty
        }
      }
      return USERNAMES_BY_ID_CACHE;
    }

    /**
     * Parses param afresh on each call; a value that is not valid JSON yields an empty object,
     * which the next setParamValue writes back in its place.
     */
    private JSONObject getParam() {
      try {
        return new JSONObject(values.getAsString("param"));
      } catch (JSONException e) {
        // no valid param string
      }
      return new JSONObject();
    }

    /**
     * Parse, add one key, serialise again; keys already in param survive, and a repeated key is
     * overwritten.
     */
    private void setParamValue(String key, Object value) {
      try {
        JSONObject param = getParam();
        values.put("param", param.put(key, value).toString());
      } catch (JSONException e) {
        // value not stored
      }
    }

  }

	/**
	 * E-mail sent through the master web service call "email_send" rather than SMTP; addresses,
	 * texts and base64 attachments are collected here and sent as one JSON payload.
	 */
	public static class EmailV2 extends LuaTable {
	
		/**
		 * Every field starts null; its property then reads as nil and, because JSONObject.put
		 * removes a key for a null value, it is left out of the payload.
		 */
		private String from = null;
		private String fromName = null;
		private String replyTo = null;
		private String to = null;
		private final List<String> cc = new ArrayList<>();
		private final List<String> bcc = new ArrayList<>();
		private String subject = null;
		private String bodyText = null;
		private String bodyHTML = null;
		/**
		 * Pairs of file name and base64 content, filled by adddocument.
		 */
		private final List<Pair<String, String>> attachments = new ArrayList<>();
		/**
		 * Set only by a failed send and cleared at the start of each send.
		 */
		private String errorMessage = null;

		public EmailV2(WeakReference<Program.Implementation> impl, Script script) {

			new WeakReference<>(impl.get().getActivity());
			// Each property maps one field to a getter and a setter; reading an unset field gives
			// nil.
			setmetatable(new ScriptLibraryUtils.PropertiesMetatable() {{
				set("sendfrom", new Property() {
					@Override LuaValue get() {
						return (from != null) ? LuaString.valueOf(from) : LuaValue.NIL; }
					@Override void set(LuaValue value) {
						from = value.tojstring(); }
				});
				set("sendfromname", new Property() {
					@Override LuaValue get() {
						return (fromName != null) ? LuaString.valueOf(fromName) : LuaValue.NIL; }
					@Override void set(LuaValue value) {
						fromName = value.tojstring(); }
				});
				set("replyto", new Property() {
					@Override LuaValue get() {
						return (replyTo != null) ? LuaString.valueOf(replyTo) : LuaValue.NIL; }
					@Override void set(LuaValue value) {
						replyTo = value.tojstring(); }
				});
				set("sendto", new Property() {
					@Override LuaValue get() {
						return (to != null) ? LuaString.valueOf(to) : LuaValue.NIL; }
					@Override void set(LuaValue value) {
						to = value.tojstring(); }
				});
				set("subject", new Property() {
					@Override LuaValue get() {
						return (subject != null) ? LuaString.valueOf(subject) : LuaValue.NIL; }
					@Override void set(LuaValue value) {
						subject = value.tojstring(); }
				});
				set("body", new Property() {
					@Override LuaValue get() {
						return (bodyText != null) ? LuaString.valueOf(bodyText) : LuaValue.NIL; }
					@Override void set(LuaValue value) {
						bodyText = value.tojstring(); }
				});
				set("bodyhtml", new Property() {
					@Override LuaValue get() {
						return (bodyHTML != null) ? LuaString.valueOf(bodyHTML) : LuaValue.NIL; }
					@Override void set(LuaValue value) {
						bodyHTML = value.tojstring(); }
				});
				set("messageerror", () ->
						(errorMessage != null) ? LuaString.valueOf(errorMessage) : LuaValue.NIL);
			}});
			set("addcc", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue address) {
					// Addresses are appended as given; duplicates are kept and sent twice.
					cc.add(address.tojstring());
					return LuaValue.NIL;
				}
			});
			set("clearcc", new ZeroArgFunction() {
				@Override
				public LuaValue call() {
					cc.clear();
					return LuaValue.NIL;
				}
			});
			set("addbcc", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue address) {
					bcc.add(address.tojstring());
					return LuaValue.NIL;
				}
			});
			set("clearbcc", new ZeroArgFunction() {
				@Override
				public LuaValue call() {
					bcc.clear();
					return LuaValue.NIL;
				}
			});
			set("adddocument", new TwoArgFunction() {
				@Override
				public LuaValue call(LuaValue document, LuaValue filename) {
					// Only PrintDocument values are accepted; anything else is ignored and nil is
					// returned at once.
					if (document instanceof PrintDocument) {
						Program.Implementation implementation = impl.get();
						if (implementation != null) {
							// Renders the document to a file on the UI thread; the success
							// callback adds the attachment and resumes, and the cancel callback
							// resumes without adding anything.
							script.runOnUiThread(() -> PrintManagerUI.launchPrintToFile(implementation.getActivity(), ((PrintDocument) document).getPrintManager(), filename.tojstring(), implementation.getProgressOverlay(), file -> new Thread(() -> {
								// The file is read and base64-encoded on a fresh thread, not on
								// the UI thread that delivered it, and the script is resumed only
								// after the pair has been added.
								attachments.add(Pair.create(file.getName(), Base64Utils.getBase64(file)));
								script.resume();
							}).start(), script::resume));
							// The script waits here until one of the two callbacks resumes it.
							script.yield();
						}
					}
					return LuaValue.NIL;
				}
			});
			set("cleardocument", new ZeroArgFunction() {
				@Override
				public LuaValue call() {
					attachments.clear();
					return LuaValue.NIL;
				}
			});

			set("send", new ZeroArgFunction() {
				@Override
				public LuaValue call() {
					// Cleared first so messageerror describes only this send.
					errorMessage = null;
					Program.Implementation implementation = impl.get();
					if (implementation != null) {
						// The database name is sent as the "db" query parameter.
						String dbName = DatabaseManager.getCurrentDatabaseNN(implementation.getActivity()).name;

						// The payload is built on the script thread from the state at this moment;
						// later edits do not affect this send.
						JSONObject requestPayload = getSendRequestPayload();
						script.runOnUiThread(() -> {
							// Both outcomes resume the script with one boolean, which yield below
							// hands back as the result of send.
							new MasterWS(implementation.getActivity(), true, false, false).addEventListener(new Request.EventListener<JSONObject>() {
								@Override
								public void onSuccess(String request, JSONObject response) {
									script.resume(LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf(true)}));
								}
								@Override
								public void onError(String request, String code, String error) {
									// A blank error text is replaced with "Unknown error", so a
									// failed send always leaves a readable message.
									errorMessage = StringUtils.defaultIfBlank(error, "Unknown error");
									script.resume(LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf(false)}));
								}
							}).request("email_send", new HashMap<String, String>() {{
								put("db", dbName);
							}}, requestPayload);
						});
						// arg(1) is the boolean passed to resume.
						return script.yield().arg(1);
					}
					// When the host is gone the send is skipped and nil is returned instead of a
					// boolean.
					return LuaValue.NIL;
				}
			});

		}

		/**
		 * Builds the request body from the current fields, lists and attachments.
		 */
		private JSONObject getSendRequestPayload() {

			JSONObject result = new JSONObject();

			try {
				JSONArray ccArray = new JSONArray();
				JSONArray bccArray = new JSONArray();
				// cc and bcc always become JSON arrays, empty when no address was added.
				for (String item : cc) {
					ccArray.put(item);
				}
				for (String item : bcc) {
					bccArray.put(item);
				}

				JSONArray attachmentsArray = new JSONArray();
				// Each attachment becomes {"filename": ..., "content": ...}, with the content
				// already base64-encoded.
				for (Pair<String, String> attachment : attachments) {
					JSONObject attachmentJson = new JSONObject();
					attachmentJson.put("filename", attachment.first);
					attachmentJson.put("content", attachment.second);
					attachmentsArray.put(attachmentJson);
				}

				// Fields still null are dropped from the object by JSONObject.put.
				result.put("from", from);
				result.put("fromName", fromName);
				result.put("to", to);
				result.put("cc", ccArray);
				result.put("bcc", bccArray);
				result.put("subject", subject);
				result.put("replyTo", replyTo);
				result.put("html", bodyHTML);
				result.put("text", bodyText);
				result.put("attachments", attachmentsArray);

			} catch (JSONException ignored) {
			}

			return result;
		}
	}

	/**
	 * E-mail sent directly over SMTP with MaildroidX; server settings and texts are plain table
	 * fields that the script assigns and send reads back.
	 */
	public static class EMail extends LuaTable {

		private final List<String> listCC = new ArrayList<>();
		private final List<String> listNCC = new ArrayList<>();
		/**
		 * Documents rendered by adddocument, kept as files and attached by path at send time.
		 */
		private final List<Attachment> listDocument = new ArrayList<>();
		private final WeakReference<Program.Implementation> impl;

		/**
		 * One rendered file with its name and MIME type.
		 */
		private static class Attachment {
			public File file;
			public String filename;
			public String mime;

			public Attachment(File file, String filename, String mime) {
				this.file = file;
				this.filename = filename;
				this.mime = mime;
			}
		}

		public EMail(WeakReference<Program.Implementation> impl, Script script) {

			// Held so showProgress and hideProgress can reach the progress overlay at send time.
			this.impl = impl;

			set("username", LuaValue.valueOf(""));
			set("password", LuaValue.valueOf(""));
			set("smtpserver", LuaValue.valueOf(""));
			set("portserver", LuaValue.valueOf(0));
			set("enablessl", LuaValue.valueOf(false));
			set("subject", LuaValue.valueOf(""));
			set("body", LuaValue.valueOf(""));
			set("sendfrom", LuaValue.valueOf(""));
			set("sendto", LuaValue.valueOf(""));
			set("messageerror", LuaValue.valueOf(""));
			set("bodydocument", LuaValue.NIL);

			set("adddocument", new TwoArgFunction() {
		        @Override
				public LuaValue call(LuaValue document, LuaValue filename) {
		        	// Same rendering flow as EmailV2.adddocument, but the file itself is kept and
		        	// later attached by its absolute path.
		        	if (document instanceof PrintDocument) {
		        		Program.Implementation implementation = impl.get();
		        		if (implementation != null) {
							script.runOnUiThread(() -> PrintManagerUI.launchPrintToFile(implementation.getActivity(), ((PrintDocument) document).getPrintManager(), filename.tojstring(), implementation.getProgressOverlay(), file -> {
								// The MIME type is recorded as "application/pdf" for every
								// rendered document.
								listDocument.add(new Attachment(file, file.getName(), "application/pdf"));
								script.resume();
							}, script::resume));
							// The script waits here until the render callback or the cancel
							// callback resumes it.
							script.yield();
		        		}
		        	}
		            return LuaValue.NIL;
		        }
			});

			set("cleardocument", new ZeroArgFunction() {
		        @Override
				public LuaValue call() {
		        	listDocument.clear();
		            return LuaValue.NIL;
		        }
			});

			set("addfile", new OneArgFunction() {
		        @Override
				public LuaValue call(LuaValue file) {
		            return LuaValue.NIL;
		        }
			});

			set("clearfile", new ZeroArgFunction() {
		        @Override
				public LuaValue call() {
		            return LuaValue.NIL;
		        }
			});

			set("addcc", new OneArgFunction() {
		        @Override
				public LuaValue call(LuaValue value) {
		            // Appended as given; send chooses the single-address call when exactly one is
		            // present.
		            listCC.add(value.tojstring());
		            return LuaValue.NIL;
		        }
			});

			set("addbcc", new OneArgFunction() {
		        @Override
				public LuaValue call(LuaValue value) {
		            listNCC.add(value.tojstring());
		            return LuaValue.NIL;
		        }
			});

			set("clearcc", new ZeroArgFunction() {
		        @Override
				public LuaValue call() {
		            listCC.clear();
		            return LuaValue.NIL;
		        }
			});

			set("clearbcc", new ZeroArgFunction() {
		        @Override
				public LuaValue call() {
					listNCC.clear();
		            return LuaValue.NIL;
		        }
			});

			set("send", new ZeroArgFunction() {
		        @Override
				public LuaValue call() {
					// Sending starts on the UI thread; the script waits for the boolean that one
					// of send's outcomes passes to resume.
					script.runOnUiThread(() -> send(script));
					return script.yield().arg(1);
		        }
			});
		}

		private void send(Script script) {
			set("messageerror", LuaValue.valueOf(""));
			try {
				// Every exit below hides the overlay again before resuming the script.
				showProgress();

				// Starts as plain text; portserver is converted to text, e.g. 587 becomes "587",
				// and a truthy enablessl turns on STARTTLS.
				MaildroidX.Builder mail = new MaildroidX.Builder()
						.type(MaildroidXType.PLAIN)
						.from(get("sendfrom").tojstring())
						.to(get("sendto").tojstring())
						.subject(get("subject").tojstring())
						.body(get("body").tojstring())
						.smtp(get("smtpserver").tojstring())
						.smtpUsername(get("username").tojstring())
						.smtpPassword(get("password").tojstring())
						.port(String.valueOf(get("portserver").toint()))
						.isStartTLSEnabled(ScriptLibraryUtils.isTruthy(get("enablessl")));

				// A PrintDocument body switches the mail to HTML and replaces the plain body with
				// the document's single-page HTML.
				LuaValue bodyDocument = get("bodydocument");
				if (bodyDocument instanceof PrintDocument) {
					mail.type(MaildroidXType.HTML);
					mail.body(((PrintDocument) bodyDocument).compileSinglePageHtml());
				}

				// Exactly one address uses the single-value call, more than one the list call, and
				// an empty list sets nothing; bcc and attachments follow the same rule.
				if (listCC.size() == 1) {
					mail.cc(listCC.get(0));
				} else if (listCC.size() > 1) {
					mail.cc(listCC);
				}

				if (listNCC.size() == 1) {
					mail.bcc(listNCC.get(0));
				} else if (listNCC.size() > 1) {
					mail.bcc(listNCC);
				}

				List<String> attachmentsPaths = getAttachmentsPaths();
				if (attachmentsPaths.size() == 1) {
					mail.attachment(attachmentsPaths.get(0));
				} else if (attachmentsPaths.size() > 1) {
					mail.attachments(attachmentsPaths);
				}

				// Success resumes with true; failure stores the error text, falling back to
				// "Unknown error", and resumes with false.
				mail.onCompleteCallback(new MaildroidX.onCompleteCallback() {
						@Override
						public void onSuccess() {
							hideProgress();
							script.resume(LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf(true)}));
						}

						@Override
						public void onFail(String error) {
							set("messageerror", LuaValue.valueOf(StringUtils.defaultIfBlank(error, "Unknown error")));
							hideProgress();
							script.resume(LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf(false)}));
						}

						@Override
						public long getTimeout() {
							return 500;
						}
					}).send();
			} catch (Exception ex) {
				set("messageerror", LuaValue.valueOf(ex.getClass().getSimpleName() + ": " + ex.getMessage()));
				hideProgress();
				script.resume(LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf(false)}));
			}
		}

		/**
		 * Absolute paths of the rendered files, in the order they were added.
		 */
		private List<String> getAttachmentsPaths() {
			List<String> result = new ArrayList<>();
			for (Attachment attachment: listDocument) {
				result.add(attachment.file.getAbsolutePath());
			}
			return result;
		}

		private void showProgress() {
			Program.Implementation implementation = impl.get();
			// Both the host and its overlay may be gone; either case skips the overlay silently.
			if (implementation != null && implementation.getProgressOverlay() != null) {
				implementation.getProgressOverlay().show();
			}
		}

		private void hideProgress() {
			Program.Implementation implementation = impl.get();
			if (implementation != null && implementation.getProgressOverlay() != null) {
				implementation.getProgressOverlay().hide();
			}
		}

	}

	/**
	 * Wraps a PrintManager built from a print template; DataView.createdocument and
	 * Database.createdocument create it and compile the first page right away.
	 */
	public static class PrintDocument extends LuaTable {

		private final PrintManager printManager;
		/**
		 * Compiled HTML pages in order; compileHtml and adddocument append to it and hand the
		 * whole list to the PrintManager.
		 */
		private final List<String> html = new ArrayList<>();
		/**
		 * Addresses passed on to the print screen opened by show.
		 */
		private final List<String> emailsTo = new ArrayList<>();

		public PrintDocument(final WeakReference<Activity> c, Syncone syncone, String modulename, Operazionale.DataSource datasrc, ProgressOverlayUtil progressOverlay, FragmentManager fragmentManager, Script script) {
			// The so_prints record is looked up with modulename; its "printmobile" column holds
			// the template JSON.
			ContentValues data = syncone.modelForTable("so_prints", modulename);
			if (data != null) {
				try {
					SynconeFileManager fileManager = syncone.getDatabase().fileManager(c.get());
					JSONObject printData = new JSONObject(data.getAsString("printmobile"));
					// Any failure while loading the template becomes a LuaError, so the script's
					// call that creates the document raises an error.
					printManager = PrintManager.createWithTemplate(c.get(), syncone, fileManager, printData, datasrc);
				} catch (Exception ex) {
					throw new LuaError(ex);
				}
			} else {
				// A missing template also raises a script error instead of returning an empty
				// document.
				throw new LuaError("Print template not found in database.");
			}
			set("landscape", LuaValue.valueOf(printManager.getTemplateFormat().landscape));
			set("pagewidth", LuaValue.valueOf(printManager.getTemplateFormat().boxW));
			set("pageheight", LuaValue.valueOf(printManager.getTemplateFormat().boxH));
			set("adddocument", new OneArgFunction() {
		        @Override
				public LuaValue call(LuaValue argument) {
					// The argument must be a PrintDocument; its pages are appended after this
					// document's pages and its required files are copied over.
					PrintDocument doc = (PrintDocument) argument;
					html.addAll(doc.html);
					printManager.setMultiHtml(html);
					printManager.addRequireFilesFromPrintManager(doc.printManager);
					return LuaValue.NIL;
				}
			});
			set("gethtml", new ZeroArgFunction() {
		        @Override
				public LuaValue call() {
					// Pages are joined with no separator.
					return LuaValue.valueOf(StringUtils.join(html, ""));
				}
			});
			set("show", new ZeroArgFunction() {
				@Override
				public LuaValue call() {
					// Opens the print screen on the UI thread and returns at once; the script does
					// not wait for it.
					Activity activity = c.get();
					if (activity != null) {
						script.runOnUiThread(() -> PrintManagerUI.launchPrint(activity, printManager, progressOverlay, fragmentManager, emailsTo));
					}
					return LuaValue.NIL;
				}
			});
			set("uploadtoserver", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue targetDirectory) {
					// Renders to a file, uploads it in the background and resumes with the name
					// returned by the upload; a cancelled render resumes with "".
					Activity activity = c.get();
					if (activity != null) {
						script.runOnUiThread(() -> PrintManagerUI.launchPrintToFile(activity, printManager, progressOverlay, file -> {
							ScriptLibraryUtils.uploadTemporaryFileInBackground(syncone, file, targetDirectory.tojstring(), filename -> {
								script.resume(LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf(filename)}));
							});
						}, () -> {
							script.resume(LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf("")}));
						}));
						// The script waits for the upload result; without an activity "" is
						// returned immediately and nothing is rendered.
						return script.yield().arg(1);
					}
					return LuaValue.valueOf("");
				}
			});
		}

		public PrintManager getPrintManager() {
			return printManager;
		}

		/**
		 * Added to the list passed to the print screen when show runs.
		 */
		public void addEmailsTo(List<String> list) {
			emailsTo.addAll(list);
		}

		/**
		 * Each call appends one more compiled page and hands the whole list back to the
		 * PrintManager.
		 */
		public void compileHtml() {
			try {
				html.add(printManager.compileHTML());
				printManager.setMultiHtml(html);
			} catch (Exception ex) {
				throw new LuaError(ex);
			}
		}

		/**
		 * Compiles a separate single-page HTML used as an e-mail body; the page list is left
		 * untouched.
		 */
		public String compileSinglePageHtml() {
			try {
				String html = printManager.compileHTML(true, true);
				return printManager.compilePageHTML(html, true);
			} catch (Exception ex) {
				throw new LuaError(ex);
			}
		}

	}

    /**
     * Wraps one DOM Element; the elements and attributes passed in must come from the same
     * XMLDocument, since DOM refuses nodes owned by another document.
     */
    public static class XMLElement extends LuaTable {

        private final Element element;

        public XMLElement(Element element) {
            this.element = element;
            set("setvalue", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue argument) {
                    // setTextContent replaces all children of the element with a single text node.
                    XMLElement.this.element.setTextContent(argument.tojstring());
                    return NIL;
                }
            });
            set("getvalue", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Returns the concatenated text of the element and all its descendants.
                    return valueOf(XMLElement.this.element.getTextContent());
                }
            });
            set("getattributes", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // A fresh XMLAttribute wrapper per attribute, returned as a 1-based Lua list;
                    // an element without attributes gives an empty list.
                    NamedNodeMap attributes = XMLElement.this.element.getAttributes();
                    LuaValue[] l = new LuaValue[attributes != null ? attributes.getLength() : 0];
                    if (attributes != null) {
                        for (int i = 0; i < attributes.getLength(); i++) {
                            Attr item = (Attr) attributes.item(i);
                            l[i] = new XMLAttribute(item);
                        }
                    }
                    return listOf(l);
                }
            });
            set("appendattribute", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue argument) {
                    // The argument must be an XMLAttribute; an existing attribute with the same
                    // name is replaced.
                    XMLElement.this.element.setAttributeNode(((XMLAttribute) argument).getAttribute());
                    return NIL;
                }
            });
            set("removeattribute", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue argument) {
                    // DOM raises an error if the attribute does not belong to this element.
                    XMLElement.this.element.removeAttributeNode(((XMLAttribute) argument).getAttribute());
                    return NIL;
                }
            });
            set("appendchild", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue argument) {
                    // The argument must be an XMLElement; appending a node that already has a
                    // parent moves it.
                    XMLElement.this.element.appendChild(((XMLElement) argument).getElement());
                    return NIL;
                }
            });
        }

        public Element getElement() {
            return element;
        }
    }

    /**
     * Wraps one DOM attribute node for reading and writing its value.
     */
    public static class XMLAttribute extends LuaTable {

        private final Attr attribute;

        public XMLAttribute(Attr attribute) {
            this.attribute = attribute;
            set("setvalue", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue argument) {
                    // Stores the text as given; escaping happens when the document is serialised.
                    XMLAttribute.this.attribute.setValue(argument.tojstring());
                    return NIL;
                }
            });
            set("getvalue", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return valueOf(XMLAttribute.this.attribute.getValue());
                }
            });
        }

        public Attr getAttribute() {
            return attribute;
        }
    }

    public static class XMLDocument extends LuaTable {

        private final Document document;

        /**
         * Starts from an empty in-memory document; activityRef and script are used only by save.
         */
        public XMLDocument(WeakReference<FragmentActivity> activityRef, Script script) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = factory.newDocumentBuilder();
                // A parser configuration failure becomes a LuaError raised to the calling script.
                document = docBuilder.newDocument();
            } catch (ParserConfigurationException e) {
                throw new LuaError(e);
            }
            set("createattribute", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    Attr attribute;
                    // One argument creates a plain attribute with an empty value; with three, the
                    // first two are joined into "prefix:name", e.g. ("xmlns","ns",v) gives
                    // "xmlns:ns", and the third sets the value.
                    if (args.narg() == 1) {
                        // Unqualified name
                        attribute = XMLDocument.this.document.createAttribute(args.arg(1).tojstring());
                    } else {
                        // Qualified name. It needs to be of the form prefix:name
                        attribute = XMLDocument.this.document.createAttribute(args.arg(1).tojstring() + ':' + args.arg(2).tojstring());
                        attribute.setValue(args.arg(3).tojstring());
                    }
                    return new XMLAttribute(attribute);
                }
            });
            set("createelement", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    Element element;
                    // One argument creates a plain element; with three, the first two form
                    // "prefix:localName" and the third is the namespace, e.g.
                    // ("soap","Envelope",ns) gives "soap:Envelope" in namespace ns.
                    if (args.narg() == 1) {
                        // Unqualified name
                        element = XMLDocument.this.document.createElement(args.arg(1).tojstring());
                    } else {
                        // Qualified name. It needs to be of the form prefix:localName
                        element = XMLDocument.this.document.createElementNS(args.arg(3).tojstring(),
                                args.arg(1).tojstring() + ':' + args.arg(2).tojstring());
                    }
                    return new XMLElement(element);
                }
            });
            set("appendchild", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    // One argument appends an XMLElement to the document itself, and DOM allows
                    // only one such root element; two arguments append a processing instruction
                    // with that target and data.
                    if (args.narg() == 1) {
                        // Normal child
                        XMLDocument.this.document.appendChild(((XMLElement) args.arg(1)).getElement());
                    } else {
                        // Processing instructions
                        XMLDocument.this.document.appendChild(XMLDocument.this.document.createProcessingInstruction(args.arg(1).tojstring(),
                                args.arg(2).tojstring()));
                    }
                    return NIL;
                }
            });
            set("save", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    // Only the file name part is kept, e.g. "a/b/out.xml" becomes "out.xml",
                    // before the text is written into the documents folder.
                    String filename = FilenameUtils.getName(arg.tojstring());
                    ScriptLibraryFileUtils.writeFileToDocumentsFolder(activityRef, script, filename, documentToXML());
                    return NIL;
                }
            });
        }

        public Document getDocument() {
            return document;
        }

        /**
         * Serialises the whole document as UTF-8 XML with a declaration and two-space indentation;
         * any failure becomes a LuaError.
         */
        private String documentToXML() {
            try {
                StringWriter stringWriter = new StringWriter();
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
                transformer.setOutputProperty(OutputKeys.METHOD, "xml");
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                transformer.transform(new DOMSource(document), new StreamResult(stringWriter));
                return stringWriter.toString();
            } catch (Exception ex) {
                throw new LuaError(ex);
            }
        }

        /**
         * Java callers that ask for the string form get the serialised XML instead of a table
         * reference.
         */
        @Override
        public String tojstring() {
            return documentToXML();
        }
    }

    /**
     * HTTP client for scripts; requests run synchronously on the script's thread, and failures are
     * reported through messageerror rather than raised.
     */
    public static class HttpRequest extends LuaTable {

        /**
         * Sent with every request; addheader and the accept property share this map, so "Accept"
         * set either way is the same entry, while a lowercase "accept" key would be a separate
         * one.
         */
        private Map<String, String> headers = new HashMap<>();
        /**
         * Cleared at the start of each request and set only when that request throws an
         * IOException.
         */
        private String errorMessage = null;

        public HttpRequest(WeakReference<FragmentActivity> c, Script script) {
            setmetatable(new ScriptLibraryUtils.PropertiesMetatable() {
                {
                    set("accept", new ScriptLibraryUtils.PropertiesMetatable.Property() {
                        @Override
                        LuaValue get() {
                            // Returns the current value of the Accept header.
                            return headers.containsKey("Accept") ? valueOf(headers.get("Accept")) : NIL;
                        }
                        @Override
                        void set(LuaValue value) {
                            // Sets the Accept header to the provided value.
                            headers.put("Accept", value.tojstring());
                        }
                    });
                    set("messageerror", () -> {
                        // If an error message is returned, returns it. Otherwise, returns nil.
                        return errorMessage != null ? valueOf(errorMessage) : NIL;
                    });
                }
            });
            set("addheader", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue key, LuaValue value) {
                    // A repeated key replaces the earlier value.
                    headers.put(key.tojstring(), value.tojstring());
                    return NIL;
                }
            });
            set("clearheader", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Removes all the headers but the Accept one, if defined.
                    String acceptHeaderIfDefined = headers.get("Accept");
                    headers = new HashMap<>();
                    if (acceptHeaderIfDefined != null) {
                        headers.put("Accept", acceptHeaderIfDefined);
                    }
                    return NIL;
                }
            });
            set("sendget", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue url, LuaValue jsonResult) {
                    // Cleared first so messageerror reflects only this request.
                    errorMessage = null;
                    try {
                        // The script thread blocks until the response arrives; a truthy second
                        // argument asks for the body to be parsed as JSON.
                        String result = Request.requestStringSync(url.tojstring(), headers, "GET", null);
                        return getResponse(result, ScriptLibraryUtils.isTruthy(jsonResult));
                    } catch (IOException ex) {
                        // An exception occurred. Returns nil and stores the error message.
                        errorMessage = ex.getMessage();
                        return NIL;
                    }
                }
            });
            set("sendpost", new ThreeArgFunction() {
                @Override
                public LuaValue call(LuaValue url, LuaValue body, LuaValue jsonResult) {
                    errorMessage = null;
                    try {
                        // The Lua body is turned into a JSON value before sending.
                        Object bodyJSON = ScriptLibraryUtils.getJsonFromLuaValue(body);
                        String result = Request.requestStringSync(url.tojstring(), headers, "POST", bodyJSON);
                        return getResponse(result, ScriptLibraryUtils.isTruthy(jsonResult));
                    } catch (IOException ex) {
                        // An exception occurred. Returns nil and stores the error message.
                        errorMessage = ex.getMessage();
                        return NIL;
                    }
                }
            });
            set("sendform", new ThreeArgFunction() {
                @Override
                public LuaValue call(LuaValue url, LuaValue fields, LuaValue jsonResult) {
                    errorMessage = null;
                    try {
                        // A table of fields becomes "key=value" pairs joined by "&" in the map's
                        // iteration order, e.g. {a="x y"} gives "a=x+y", since URLEncoder encodes
                        // spaces as "+".
                        String formData = "";
                        Map<String,String> fieldsMap = ScriptLibraryUtils.getStringsMapFromLuaValue(fields);
                        if (fieldsMap != null) {
                            // Fields are provided as a map
                            for (String key : fieldsMap.keySet()) {
                                if (!StringUtils.isEmpty(formData))
                                    formData += "&";
                                formData += URLEncoder.encode(key, "UTF-8") + '=' + URLEncoder.encode(fieldsMap.get(key), "UTF-8");
                            }
                        } else {
                            // The fields are already encoded
                            formData = fields.tojstring();
                        }
                        String result = Request.requestStringSync(url.tojstring(), headers, "POST", formData);
                        return getResponse(result, ScriptLibraryUtils.isTruthy(jsonResult));
                    } catch (IOException ex) {
                        // An exception occurred. Returns nil and stores the error message.
                        errorMessage = ex.getMessage();
                        return NIL;
                    }
                }
            });
        }

        /**
         * With jsonResult set, tries a JSON object, then a JSON array, then falls back to the raw
         * text; without it the raw text is returned.
         */
        private static LuaValue getResponse(String response, boolean jsonResult) {
            if (jsonResult) {
                try {
                    // First, attempts to parse as JSONObject (e.g. { "abc": 123 })
                    JSONObject json = new JSONObject(response);
                    return ScriptLibraryUtils.getLuaValueFromJson(json);
                } catch (JSONException e) {
                    // Not a JSONObject
                    try {
                        // If not, attempts to parse as JSONArray (e.g. [ { "abc": 123 }, "def" ])
                        JSONArray json = new JSONArray(response);
                        return ScriptLibraryUtils.getLuaValueFromJson(json);
                    } catch (JSONException e2) {
                        // Still not success. Returns a LuaValue that is a simple string holding the response as-is
                        return ScriptLibraryUtils.getLuaValueFromJson(response);
                    }
                }
            } else {
                // Returns a Lua string holding the response as-is
                return valueOf(response);
            }
        }
    }

    /**
     * Exposes only a name derived from the path; the other functions return fixed values.
     */
    public static class FileInfo extends LuaTable {
        public FileInfo(final String path) {
            set("name", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Keeps only the last path segment, e.g. "/x/y/photo.jpg" gives "photo.jpg".
                    return valueOf(FilenameUtils.getName(path));
                }
            });
            set("dimension", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Always 0
                    return valueOf(0);
                }
            });
            set("convertfiletobase64", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Always an empty string
                    return valueOf("");
                }
            });
            set("convertfiletobase64zip", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Always an empty string
                    return valueOf("");
                }
            });
        }
    }

    public static class DataSync extends LuaTable {
        /**
         * Turns each (table name, gguid) pair into a small table with "tablename" and "gguid"
         * keys, stored as a 1-based list under "datalist".
         */
        public DataSync(List<Pair<String,String>> datalist) {
            LuaValue[] elements = new LuaValue[datalist.size()];
            for (int i = 0; i < datalist.size(); i++) {
                elements[i] = new LuaTable();
                elements[i].set("tablename", datalist.get(i).first);
                elements[i].set("gguid", datalist.get(i).second);
            }
            set("datalist", listOf(elements));
        }
    }

    /**
     * In-memory grid that a script fills and then shows in ScriptFormTableActivity; the activity
     * finds this object through a sticky EventBus post matched by uid.
     */
    public static class FormTable extends LuaTable {
        /**
         * Column definitions in insertion order; each row copies these when it is created.
         */
        public final List<SynconeCampo> fields = new ArrayList<>();
        /**
         * One map per row from column name to a cell field; DataRow wrappers edit these maps in
         * place.
         */
        public final List<Map<String,SynconeCampo>> rows = new ArrayList<>();
        /**
         * Default title used when the script never calls settitle.
         */
        private String title = "formtable";
        private final String uid;
        private final Script script;

        public FormTable(WeakReference<Context> c, Script script) {
            // Random per table; carried by the intent and by the dismiss event so only this table
            // resumes.
            uid = UUID.randomUUID().toString();
            this.script = script;
            set("addtextcolumn", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    // Arguments are name, label, width, visible and, as the last one, editable;
                    // with only four arguments, visible doubles as the editable flag.
                    addField(0, args);
                    return NIL;
                }
            });
            set("addnumbercolumn", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    // The fifth argument sets the decimal count "ND", e.g.
                    // addnumbercolumn("q","Qty",100,true,2,true) gives two decimals and an
                    // editable column.
                    SynconeCampo field = addField(10, args);
                    try {
                        field.setJsonParametri(field.getJsonParametriOrEmpty().put("ND", args.arg(5).toint()));
                    } catch (JSONException ex) { /* ignore */ }
                    return NIL;
                }
            });
            set("addcheckcolumn", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    addField(4, args);
                    return NIL;
                }
            });
            set("addcurrencycolumn", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    SynconeCampo field = addField(5, args);
                    try {
                        field.setJsonParametri(field.getJsonParametriOrEmpty().put("ND", args.arg(5).toint()));
                    } catch (JSONException ex) { /* ignore */ }
                    return NIL;
                }
            });
            set("adddatecolumn", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    // Types 18 with dtype "data", "dataora" or "ora" give the three date and time
                    // column styles.
                    SynconeCampo field = addField(18, args);
                    try {
                        field.setJsonStile(field.getJsonStileOrEmpty().put("dtype", "data"));
                    } catch (JSONException ex) { /* ignore */ }
                    return NIL;
                }
            });
            set("adddatehourcolumn", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    SynconeCampo field = addField(18, args);
                    try {
                        field.setJsonStile(field.getJsonStileOrEmpty().put("dtype", "dataora"));
                    } catch (JSONException ex) { /* ignore */ }
                    return NIL;
                }
            });
            set("addhourcolumn", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    SynconeCampo field = addField(18, args);
                    try {
                        field.setJsonStile(field.getJsonStileOrEmpty().put("dtype", "ora"));
                    } catch (JSONException ex) { /* ignore */ }
                    return NIL;
                }
            });
            set("adddatarow", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    Map<String, SynconeCampo> row = new HashMap<>();
                    for (SynconeCampo field : fields) {
                        // Each cell copies its column definition with no value, so a row added now
                        // has all current columns and none added later.
                        row.put(field.getNomeCampo(), new SynconeCampo(field, null, null, null));
                    }
                    rows.add(row);
                    // The null Syncone and the "_" table name make DataRow.save return false for
                    // these rows.
                    return new DataRow(null, "_", row, FormTable.this.script);
                }
            });
            set("getrows", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // New wrappers over the same row maps on every call, so edits through any of
                    // them stay in the table.
                    LuaValue[] rows = new LuaValue[FormTable.this.rows.size()];
                    for (int i = 0; i < rows.length; i++) {
                        rows[i] = new DataRow(null, "_", FormTable.this.rows.get(i), FormTable.this.script);
                    }
                    return listOf(rows);
                }
            });
            set("countrows", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return valueOf(rows.size());
                }
            });
            set("clearrows", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    rows.clear();
                    return NIL;
                }
            });
            set("clearcolumns", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Existing rows keep the cells of the removed columns.
                    fields.clear();
                    return NIL;
                }
            });
            set("closewithx", LuaBoolean.valueOf(true));
            set("show", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    final Context context = c.get();
                    if (context != null) {
                        // Registration and the sticky post happen before the activity starts, so
                        // the activity can find this object and its dismiss event cannot be
                        // missed.
                        script.runOnUiThread(() -> {
                            EventBus.getDefault().register(FormTable.this);
                            EventBus.getDefault().postSticky(FormTable.this);
                            context.startActivity(new Intent(context, ScriptFormTableActivity.class)
                                    .putExtra("formTableUID", uid));
                        });
                        // The script waits here until onDismiss resumes it.
                        script.yield();
                    }
                    return NIL;
                }
            });
            set("setwidth", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue argument) {
                    // NOT IMPLEMENTED
                    return NIL;
                }
            });
            set("setheight", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue argument) {
                    // NOT IMPLEMENTED
                    return NIL;
                }
            });
            set("settitle", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue argument) {
                    // Returned through getTitle for the activity to show.
                    FormTable.this.title = argument.tojstring();
                    return NIL;
                }
            });
        }

        public String getUid() {
            return uid;
        }

        public String getTitle() {
            return title;
        }

        public List<SynconeCampo> getFields() {
            return fields;
        }

        public List<Map<String, SynconeCampo>> getRows() {
            return rows;
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onDismiss(ScriptFormTableActivity.DismissEvent ev) {
            // Only the dismiss event carrying this table's uid resumes this script; other tables'
            // events are ignored.
            if (ev.formTableUID.equals(uid)) {
                // Unregistering before resuming keeps a later dismiss of another showing from
                // reaching this object.
                EventBus.getDefault().unregister(this);
                set("closewithx", LuaBoolean.valueOf(ev.closeWithX));
                script.resume();
            }
        }

        /**
         * Width falls back to 150 when the third argument is not a number; view rights are all or
         * none following the visible flag, edit rights follow the last argument.
         */
        private SynconeCampo addField(int type, Varargs args) {
            SynconeCampo field = new SynconeCampo(args.arg(1).tojstring(), type, null, null, null);
            field.setEtichetta(args.arg(2).tojstring());
            field.setEtichettaColonna(field.getEtichetta());
            field.setLarghezzaColonna(args.arg(3).optint(150));
            field.setVisualizzaColonna(ScriptLibraryUtils.isTruthy(args.arg(4)));
            field.setPermessiVisualizzazione(field.getVisualizzaColonna() ? Integer.MAX_VALUE /* all permissions */ : 0);
            field.setPermessiEditazione(ScriptLibraryUtils.isTruthy(args.arg(args.narg())) ? Integer.MAX_VALUE : 0);
            // Indices are 1-based in insertion order, e.g. the third column added gets 3.
            field.setIndice(fields.size() + 1);
            field.setIndiceColonna(field.getIndice());
            fields.add(field);
            return field;
        }
    }

	public static class DataForm extends LuaTable {

		/**
		 * Keeps insertion order so the form lists fields as they were added; adding a name again
		 * replaces the field but keeps its first position.
		 */
		private final ListOrderedMap<String,SynconeCampo> fields = new ListOrderedMap<>();
		/**
		 * Random per form; the activity intent and the dismiss event carry it so only this form
		 * resumes.
		 */
		private final String uid;
		private String title = "dataform";
		private final Script script;

		public DataForm(final WeakReference<Context> contextRef, final Script script) {

			this.script = script;
			uid = UUID.randomUUID().toString();

			set("setheight", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue arg) {
					return NIL;
				}
			});

			set("setvalue", new TwoArgFunction() {
				@Override
				public LuaValue call(LuaValue fieldName, LuaValue value) {
					// Looks the field up by exact name and delegates the conversion to
					// ScriptLibraryUtils.setFieldValue.
					return ScriptLibraryUtils.setFieldValue(fields.get(fieldName.tojstring()), value, script);
				}
			});

			set("getvalue", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue fieldName) {
					return ScriptLibraryUtils.getFieldValue(fields.get(fieldName.tojstring()));
				}
			});

			set("addfielddate", new ThreeArgFunction() {
				@Override
				public LuaValue call(LuaValue fieldName, LuaValue label, LuaValue value) {
					// Type 18 with dtype "data" in its style, the same pair used for date columns
					// elsewhere.
					final SynconeCampo field = createField(18, label, fieldName);
					field.setJsonStile("{\"CTE\": -12490271, \"dtype\": \"data\"}");
					Date date;
					// Without a value the field starts at the current time; otherwise the value is
					// taken as seconds, e.g. 86400 is one day after the epoch.
					if (value.isnil())
						date = new Date();
					else
						date = new Date(1000 * (long) value.toint());
					// The date is stored as a TID, the form the other date fields use.
					field.setObj(SynconeUtils.getTidFromDate(date));
					return NIL;
				}
			});

			set("addfieldtext", new ThreeArgFunction() {
				@Override
				public LuaValue call(LuaValue fieldName, LuaValue label, LuaValue value) {
					SynconeCampo field = createField(0, label, fieldName);
					// nil leaves the field empty instead of storing the text "nil".
					field.setObj(value.isnil() ? null : value.tojstring());
					return NIL;
				}
			});

			set("addfieldlist", new VarArgFunction() {
				@Override
				public Varargs invoke(Varargs args) {
					// Arguments are name, label, a table of choices and an optional initial value;
					// the choices are read from 1 to the table length.
					SynconeCampo field = createField(1092, args.arg(2), args.arg(1));
					try {
						JSONObject j = new JSONObject();
						JSONArray a = new JSONArray();
						// If the third argument is not a table, checktable raises a LuaError that
						// the catch below absorbs, so the field ends up without choices.
						for (int i = 1; i <= args.checktable(3).length(); i++)
							a.put(args.checktable(3).get(i).tojstring());
						j.putOpt("choices", a);
						field.setJsonParametri(j);
					} catch (Exception e) {
					}
					// The initial value is kept as text; nil leaves it empty.
					field.setObj(args.isnil(4) ? null : args.tojstring(4));
					return NIL;
				}
			});

			set("addfieldinteger", new ThreeArgFunction() {
				@Override
				public LuaValue call(LuaValue fieldName, LuaValue label, LuaValue value) {
					SynconeCampo field = createField(9, label, fieldName);
					// Integer and number fields both receive the value as text, or stay empty for
					// nil.
					field.setObj(value.isnil() ? null : value.tojstring());
					return NIL;
				}
			});

			set("addfieldnumber", new ThreeArgFunction() {
				@Override
				public LuaValue call(LuaValue fieldName, LuaValue label, LuaValue value) {
					SynconeCampo field = createField(10, label, fieldName);
					field.setObj(value.isnil() ? null : value.tojstring());
					return NIL;
				}
			});

			set("closewithx", LuaBoolean.valueOf(true));

			set("show", new ZeroArgFunction() {
				@Override
				public LuaValue call() {
					final Context context = contextRef.get();
					if (context != null) {
						// Same sequence as FormTable.show: register, post this form sticky, then
						// start the activity with the uid.
						script.runOnUiThread(() -> {
							EventBus.getDefault().register(DataForm.this);
							EventBus.getDefault().postSticky(DataForm.this);
							context.startActivity(new Intent(context, ScriptDataFormActivity.class)
									.putExtra("dataFormUID", uid));
						});
						// The script waits here until onDismiss resumes it.
						script.yield();
					}
					return NIL;
				}
			});

			set("settitle", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue theTitle) {
					title = theTitle.tojstring();
					return NIL;
				}
			});

		}

		public String getUid() {
			return uid;
		}

		public String getTitle() {
			return title;
		}

		public ListOrderedMap<String,SynconeCampo> getFields() {
			return fields;
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onDismiss(ScriptDataFormActivity.DismissEvent dismissEvent) {
			// Events for other forms are ignored; the matching one unregisters this form first,
			// then records how it was closed and resumes.
			if (dismissEvent.dataFormUID.equals(uid)) {
				EventBus.getDefault().unregister(this);
				set("closewithx", LuaBoolean.valueOf(dismissEvent.closeWithX));
				script.resume();
			}
		}

		/**
		 * Every field gets full view and edit rights and the next 1-based index; a name already
		 * present is replaced in place.
		 */
		private SynconeCampo createField(int tipo, LuaValue label, LuaValue fieldName) {
			SynconeCampo field = new SynconeCampo(fieldName.tojstring(), tipo, null, null, null);
			field.setEtichetta(label.tojstring());
			field.setPermessiVisualizzazione(0x7fffffffL);
			field.setPermessiEditazione(0x7fffffffL);
			field.setIndice(fields.size() + 1);
			field.setJsonStile("{\"CTE\": -12490271}");
			fields.put(field.getNomeCampo(), field);
			return field;
		}

	}

	public static class Errorn extends LuaTable {

		/**
		 * An error table with both entries nil, the shape SubScript.errorn also returns.
		 */
		public Errorn() {
			set("errorcode", NIL);
			set("errormessage", NIL);
		}
	}

	public static class Output extends LuaTable {

		public Output() {

			set("print", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue arg) {
					// Goes to the app's Timber log at info level, with nil printed as "(nil)".
					Timber.i(arg.isnil() ? "(nil)" : arg.tojstring());
					return NIL;
				}
			});

			set("clear", new ZeroArgFunction() {
				@Override
				public LuaValue call() {
					// Nothing on screen is cleared; the call only writes "(clear)" to the log.
					Timber.i("(clear)");
					return NIL;
				}
			});

		}
	}

	public static class Utility extends LuaTable {

		public Utility(final WeakReference<Context> contextRef) {

			set("getnow", new ZeroArgFunction() {
				@Override
				public LuaValue call() {
					// The current time in the script timestamp unit, the same unit datediffminutes
					// divides by 60.
					return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(new Date()));
				}
			});

			set("tid", new ZeroArgFunction() {
				@Override
				public LuaValue call() { return LuaInteger.valueOf(SynconeUtils.getTidFromDateUTC(new Date())); }
			});

			set("gguid", new ZeroArgFunction() {
				@Override
				public LuaValue call() {
					return LuaValue.valueOf(SynconeUtils.randomGguid());
				}
			});

			set("savefiledialog", new ThreeArgFunction() {
				@Override
				public LuaValue call(LuaValue caption, LuaValue initialFilename, LuaValue filter) {
					// Raises a script error rather than returning an empty name.
					throw new LuaError("savefiledialog() is not available on this platform");
				}
			});

			set("openfiledialog", new ThreeArgFunction() {
				@Override
				public LuaValue call(LuaValue caption, LuaValue initialFolder, LuaValue filter) {
					throw new LuaError("openfiledialog() is not available on this platform");
				}
			});

			set("openfolderdialog", new ThreeArgFunction() {

				@Override
				public LuaValue call(LuaValue caption, LuaValue initialFolder, LuaValue filter) {
					// Always hands back the fixed text "folder" and shows no dialog.
					return LuaString.valueOf("folder");
				}
			});

			set("createdate", new VarArgFunction() {
				@Override
				public Varargs invoke(Varargs args) {
					// Arguments are year, month from 1 to 12, day, hour, minute and second in the
					// device time zone; the month is lowered by one for Calendar, so month 3
					// becomes Calendar month 2.
					final Calendar calendar = Calendar.getInstance();
					calendar.set(args.toint(1), args.toint(2) - 1, args.toint(3), args.toint(4),
							args.toint(5), args.toint(6));
					// Clears the milliseconds left over from getInstance so equal arguments always
					// give equal timestamps.
					calendar.set(Calendar.MILLISECOND, 0);
					return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(calendar.getTime()));
				}
			});

			set("dateadddays", new TwoArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid, LuaValue days) {
					// Accepts a timestamp or a TID; fractional days work, e.g. 1.5 days adds
					// 129,600,000 ms, and the sum is floored to whole milliseconds.
					final long t = ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid.tolong()).getTime();
					// Days are fixed 24-hour spans, unlike dateaddmonths and dateaddyears, so
					// across a daylight-saving change the local hour of the result shifts.
					final double delta = days.todouble() * 24 * 3600 * 1000;
					return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(new Date((long) Math.floor(t + delta))));
				}
			});

			set("dateaddmonths", new TwoArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid, LuaValue months) {
					final Calendar calendar = Calendar.getInstance();
					calendar.setTime(ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid.tolong()));
					// toint truncates, so 1.9 months adds one; Calendar clamps the day, e.g. the
					// 31st plus one month becomes the last day of a 30-day month.
					calendar.add(Calendar.MONTH, months.toint());
					return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(calendar.getTime()));
				}
			});

			set("dateaddyears", new TwoArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid, LuaValue years) {
					final Calendar calendar = Calendar.getInstance();
					calendar.setTime(ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid.tolong()));
					// Adding a year to 29 February lands on 28 February, as Calendar clamps the
					// day.
					calendar.add(Calendar.YEAR, years.toint());
					return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(calendar.getTime()));
				}
			});

			set("dateaddhours", new TwoArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid, LuaValue hours) {
					final long t = ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid.tolong()).getTime();
					// Same flooring as dateadddays, e.g. 0.5 hours adds 1,800,000 ms.
					final double delta = hours.todouble() * 3600 * 1000;
					return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(new Date((long) Math.floor(t + delta))));
				}
			});

			set("dateaddminutes", new TwoArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid, LuaValue minutes) {
					final long t = ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid.tolong()).getTime();
					// e.g. 1.5 minutes adds 90,000 ms.
					final double delta = minutes.todouble() * 60 * 1000;
					return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(new Date((long) Math.floor(t + delta))));
				}
			});

			set("dateaddseconds", new TwoArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid, LuaValue seconds) {
					final long t = ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid.tolong()).getTime();
					// e.g. 2.5 seconds adds 2,500 ms.
					final double delta = seconds.todouble() * 1000;
					return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(new Date((long) Math.floor(t + delta))));
				}
			});

			set("datediffminutes", new TwoArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid1, LuaValue dateOrTid2) {
					// Both inputs are normalised to timestamps first, so a TID and a timestamp can
					// be compared.
					final long t1 = ScriptLibraryUtils.getTimestampFromDate(ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid1.tolong()));
					final long t2 = ScriptLibraryUtils.getTimestampFromDate(ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid2.tolong()));
					// Second minus first, divided by 60 without rounding, e.g. a difference of 90
					// gives 1.5; the result is negative when the first date is later.
					return LuaValue.valueOf((double) (t2 - t1) / 60);
				}
			});

			set("datedayofweek", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid) {
					final Calendar calendar = Calendar.getInstance();
					calendar.setTime(ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid.tolong()));
					// Calendar numbers Sunday as 1 and Saturday as 7, so the result runs from 0
					// for Sunday to 6 for Saturday.
					return LuaValue.valueOf((calendar.get(Calendar.DAY_OF_WEEK) - 1) % 7);
				}
			});

			set("datetostring", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid) {
					// Uses the same short date format as the field views, so text matches what the
					// UI shows.
					final DateFormat format = SynconeCampoView.dateAndTimeFormatForMode(
							SynconeCampoView.CampoMode.SHORT, true, false);
					return LuaValue.valueOf(format.format(ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid.tolong())));
				}
			});

			set("formatdate", new TwoArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid, LuaValue format) {
					// The pattern comes from the script and uses the default locale; a malformed
					// pattern makes SimpleDateFormat throw.
					final DateFormat dateFormat = new SimpleDateFormat(format.tojstring(), Locale.getDefault());
					return LuaValue.valueOf(dateFormat.format(ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid.tolong())));
				}
			});

			set("formatnum", new TwoArgFunction() {
				@Override
				public LuaValue call(LuaValue value, LuaValue precision) {
					// Exactly precision decimals, no grouping, rounding half-even; a comma decimal
					// separator is swapped for a dot, e.g. (1234.5, 2) gives "1234.50" in any
					// locale.
					final NumberFormat numberFormat = NumberFormat.getNumberInstance();
					numberFormat.setMaximumFractionDigits(precision.toint());
					numberFormat.setMinimumFractionDigits(precision.toint());
					numberFormat.setGroupingUsed(false);
					return LuaString.valueOf(numberFormat.format(value.todouble()).replace(',', '.'));
				}
			});

			set("isnumeric", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue value) {
					// LuaJ's isnumber is also true for strings that convert to a number, so
					// isnumeric("12") is true.
					return LuaValue.valueOf(value.isnumber());
				}
			});

			set("isnum", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue value) {
					return LuaValue.valueOf(value.isnumber());
				}
			});

			set("urlencode", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue value) {
					try {
						// Form encoding, so spaces become "+"; UTF-8 is a charset every Java
						// runtime must support, so the catch is not reached in practice.
						return LuaValue.valueOf(URLEncoder.encode(value.tojstring(), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						return NIL;
					}
				}
			});

			set("escapehtml", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue value) {
					// Escapes HTML special characters first and then turns newlines into line
					// breaks, e.g. "a<b\nc" gives "a&lt;b<br/>c".
					return LuaValue.valueOf(StringEscapeUtils.escapeHtml4(value.tojstring()).replace("\n","<br/>"));
				}
			});

			set("stringtrim", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue s) {
					// String.trim removes every leading and trailing character up to and including
					// the space character.
					return LuaValue.valueOf(s.tojstring().trim());
				}
			});

			set("convap", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue s) {
					// Doubles each single quote, e.g. "it's" gives "it''s", the form SQL uses
					// inside quoted literals.
					return LuaValue.valueOf(StringUtils.replace(s.tojstring(),"'","''"));
				}
			});

			set("datesecond", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid) {
					// These getters use the device time zone.
					return LuaValue.valueOf(ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid.tolong()).getSeconds());
				}
			});

			set("dateminute", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid) {
					return LuaValue.valueOf(ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid.tolong()).getMinutes());
				}
			});

			set("datehour", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid) {
					return LuaValue.valueOf(ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid.tolong()).getHours());
				}
			});

			set("dateday", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid) {
					return LuaValue.valueOf(ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid.tolong()).getDate());
				}
			});

			set("datemonth", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid) {
					// Date counts months from 0, hence the +1.
					return LuaValue.valueOf(ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid.tolong()).getMonth() + 1);
				}
			});

			set("dateyear", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid) {
					// Date counts years from 1900, hence the +1900.
					return LuaValue.valueOf(ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid.tolong()).getYear() + 1900);
				}
			});

			set("stringreplace", new ThreeArgFunction() {
				@Override
				public LuaValue call(LuaValue s, LuaValue from, LuaValue to) {
					return LuaValue.valueOf(StringUtils.replace(s.tojstring(),from.tojstring(),to.tojstring()));
				}
			});

			set("crlf", new ZeroArgFunction() {
				@Override
				public LuaValue call() {
					return LuaValue.valueOf("\r\n");
				}
			});

			set("translatedb", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue msgid) {
					// Maps a message id through the database translations for the current context.
					return LuaValue.valueOf(SynconeTranslations.get().map(contextRef.get(), msgid.tojstring()));
				}
			});

		}
	}

    public static class DataField extends LuaTable {

        /**
         * Wraps one field for scripts; getvalue and setvalue use the same conversion helpers as
         * DataRow and DataView.
         */
        public DataField(final SynconeCampo field, final Script script) {
            set("getvalue", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return ScriptLibraryUtils.getFieldValue(field);
                }
            });

            set("setvalue", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    return ScriptLibraryUtils.setFieldValue(field, arg, script);
                }
            });

            set("type", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Returns the field's numeric type as stored.
                    return LuaValue.valueOf(field.getTipoCampo());
                }
            });

            set("name", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return LuaValue.valueOf(field.getNomeCampo());
                }
            });
        }
    }

    public static class Database extends LuaTable {

        /**
         * getFileForGGUID receives only a weak reference to its callback, so this field keeps the
         * callback alive until it fires; both outcomes clear it.
         */
        private SynconeFileManager.FileCallback fileCallbackReference = null;

        public Database(final WeakReference<Program.Implementation> impl, final Syncone syncone, final Script script) {

            set("list_getvalues", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    // List names are matched ignoring case, and the first matching so_lists record
                    // is used.
                    final ContentValues modellolist = Syncone.getFirst(syncone.modelForTable("so_lists", null, null,
                            "listname = ? COLLATE NOCASE", new String[]{arg.tojstring()}));
                    final List<SynconeElencoProvider.Item> items = SynconeElencoProvider.listForElencoRecord(modellolist);
                    // A missing list or one without items gives nil rather than an empty table.
                    if (items != null) {
                        LuaValue[] values = new LuaValue[items.size()];
                        for (int i = 0; i < items.size(); i++) {
                            values[i] = LuaValue.valueOf(items.get(i).getValue());
                        }
                        return LuaValue.listOf(values);
                    }
                    return LuaValue.NIL;
                }
            });

            set("list_addvalue", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue arg1, LuaValue arg2) {
                    final ContentValues modellolist = Syncone.getFirst(syncone.modelForTable("so_lists", null, null,
                            "listname = ? COLLATE NOCASE", new String[]{arg1.tojstring()}));
                    // Lists without a "listvalue" column are left untouched.
                    if (modellolist != null && modellolist.containsKey("listvalue") == true) {
                        try {
                            final JSONArray currentlistvalues = new JSONArray(modellolist.getAsString("listvalue"));
                            boolean exists = false;
                            for (int i = 0; i < currentlistvalues.length(); i++) {
                                try {
                                    final JSONObject tmp = currentlistvalues.getJSONObject(i);
                                    // Values are compared exactly, case included; entries that are
                                    // not objects are skipped.
                                    if (StringUtils.equals(tmp.optString("v"), arg2.tojstring()) == true) {
                                        exists = true;
                                        break;
                                    }
                                } catch (JSONException ignore) {
                                }
                            }
                            if (exists == false) {
                                // New entries are stored as {"v": value, "c": -1}, added at the
                                // end of the list.
                                final JSONObject valobj = new JSONObject() {{
                                    putOpt("v", arg2.tojstring());
                                    putOpt("c", -1);
                                }};
                                currentlistvalues.put(valobj);
                                modellolist.put("listvalue", currentlistvalues.toString());
                                // The whole list record is written back and an automatic sync is
                                // flagged; a JSON error leaves it unchanged.
                                syncone.updateRecords("so_lists", Collections.singletonList(modellolist));
                                syncone.flagAutoSync();
                            }
                        } catch (JSONException ignore) {
                        }
                    }
                    return LuaValue.NIL;
                }
            });

            set("subtable_addpairing", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    // Stays true when no so_fields row matches, so a missing field also reports
                    // success.
                    boolean ret = true;

                    final String tablename = args.tojstring(1);
                    final String fieldname = args.tojstring(2);
                    // Arguments are table, field, FROM text and TO text; the field is matched
                    // ignoring case.
                    final ContentValues field = Syncone.getFirst(syncone.modelForTable("so_fields", new String[]{"gguid",
                            "param"}, null, "tablename = ? COLLATE NOCASE AND " +
                            "fieldname = ? COLLATE NOCASE", new String[]{tablename, fieldname}));
                    if (field != null) {
                        JSONObject param;
                        try {
                            // A param that is not valid JSON starts over as an empty object.
                            param = new JSONObject(field.getAsString("param"));
                        } catch (JSONException e) {
                            param = new JSONObject();
                        }
                        String to = args.tojstring(4);
                        // An empty TO is rejected with false before anything is written.
                        if (to.isEmpty()) {
                            return LuaValue.FALSE;
                        }
                        // TO is wrapped in brackets unless it already starts with "[" or "{" and
                        // ends with "]" or "}", e.g. "qty" gives "[qty]" and "[qty" gives "[qty]".
                        if (to.substring(0, 1).equals("[") == false && to.substring(0, 1).equals("{") == false) {
                            to = "[" + to;
                        }
                        int l = to.length();
                        if (to.substring(l - 1, l).equals("]") == false && to.substring(l - 1, l).equals("}") == false) {
                            to = to + "]";
                        }
                        JSONArray abbi;
                        try {
                            // A param without an ABBI array gets a new empty one.
                            abbi = param.getJSONArray("ABBI");
                        } catch (JSONException e) {
                            abbi = new JSONArray();
                            try {
                                param.put("ABBI", abbi);
                            } catch (JSONException ignore) {
                            }
                        }
                        final String from = args.tojstring(3);
                        boolean present = false;
                        for (int i = 0; i < abbi.length(); i++) {
                            JSONObject abbo = abbi.optJSONObject(i);
                            // Pairings are compared ignoring case on both ends; an existing pair
                            // means nothing is written and true is returned.
                            if (abbo != null && abbo.optString("FROM", "").equalsIgnoreCase(from) == true && abbo.optString("TO").equalsIgnoreCase(to) == true) {
                                present = true;
                                break;
                            }
                        }
                        // openDatabase reports whether this call opened the connection, so
                        // closeDatabase runs only in that case and an outer caller's connection
                        // stays open.
                        final boolean opened = syncone.openDatabase();
                        try {
                            if (present == false) {
                                JSONObject metto = new JSONObject();
                                metto.put("FROM", from);
                                metto.put("TO", to);
                                abbi.put(metto);
                                final ContentValues modelsubtable = new ContentValues();
                                modelsubtable.put("tid", SynconeUtils.getTidNow());
                                modelsubtable.put("ut", syncone.getUserInfo().getAsString("username"));
                                modelsubtable.put("param", param.toString());
                                // Writes straight to SQLite with a fresh tid and the current
                                // username, bypassing updateRecords, so no automatic sync is
                                // flagged.
                                int cnt = syncone.getSQLiteDatabase().update("so_fields", modelsubtable, "gguid = ?", new String[]{
                                        field.getAsString("gguid")
                                });
                                // True only if a row was actually updated.
                                ret = cnt > 0 ? true : false;
                            }
                        } catch (Exception e) {
                            ret = false;
                        } finally {
                            if (opened == true) {
                                syncone.closeDatabase();
                            }
                        }
                    }
                    return LuaValue.valueOf(ret);
                }
            });

            set("subtable_tablename", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    // Stays true when no matching field exists, as in subtable_addpairing.
                    boolean ret = true;

                    final String tablename = args.tojstring(1);
                    final String fieldname = args.tojstring(2);
                    final String subtablename = args.tojstring(3);

                    final ContentValues field = Syncone.getFirst(syncone.modelForTable("so_fields", new String[]{"gguid",
                                    "param"}, null, "tablename = ? COLLATE NOCASE AND " +
                                    "fieldname = ? COLLATE NOCASE",
                            new String[]{tablename, fieldname}));
                    if (field != null) {
                        JSONObject param;
                        try {
                            param = new JSONObject(field.getAsString("param"));
                        } catch (JSONException e) {
                            param = new JSONObject();
                        }
                        final boolean opened = syncone.openDatabase();
                        try {
                            // Sets or replaces "ntab" in the field's param, the key that
                            // showsubtable and ReportFilter read as the linked table.
                            param.put("ntab", subtablename);
                            final ContentValues modelsubtable = new ContentValues();
                            modelsubtable.put("tid", SynconeUtils.getTidNow());
                            modelsubtable.put("ut", syncone.getUserInfo().getAsString("username"));
                            modelsubtable.put("param", param.toString());
                            int cnt = syncone.getSQLiteDatabase().update("so_fields", modelsubtable, "gguid = ?", new String[]{
                                    field.getAsString("gguid")
                            });
                            ret = cnt > 0 ? true : false;
                        } catch (Exception e) {
                            ret = false;
                        } finally {
                            if (opened == true) {
                                syncone.closeDatabase();
                            }
                        }
                    }
                    return LuaValue.valueOf(ret);
                }
            });

            set("newdatafield", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // A standalone text-type field named "c" with an empty value, tied to no
                    // table.
                    SynconeCampo s = new SynconeCampo("c", 0, "", null, null);
                    return new DataField(s, script);
                }
            });

            set("viewcolumn", new ThreeArgFunction() {
                @Override
                public LuaValue call(LuaValue arg1, LuaValue arg2, LuaValue arg3) {
                    // Stays true even if no row matched, since the update count is not checked;
                    // only an exception gives false.
                    boolean ret = true;

                    final boolean opened = syncone.openDatabase();
                    try {
                        ContentValues field = new ContentValues();
                        field.put("tid", SynconeUtils.getTidNow());
                        field.put("ut", syncone.getUserInfo().getAsString("username"));
                        // The truthy check turns any Lua value into a boolean for the column.
                        field.put("viewcolumn", ScriptLibraryUtils.isTruthy(arg3));
                        syncone.getSQLiteDatabase().update("so_fields", field,
                                "tablename = ? COLLATE NOCASE AND fieldname = ? COLLATE NOCASE",
                                new String[]{arg1.tojstring(), arg2.tojstring()});
                    } catch (Exception e) {
                        ret = false;
                    } finally {
                        if (opened == true) {
                            syncone.closeDatabase();
                        }
                    }
                    return LuaValue.valueOf(ret);
                }
            });

            set("newdatarow", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    // Field definitions come from this object's cache; the row gets a random gguid
                    // and empty values and is stored only when the script calls save on it.
                    final Map<String, ContentValues> flds = getTableFieldsByName(syncone, arg.tojstring());
                    final List<ContentValues> lflds = new ArrayList<>(flds.values());
                    final Map<String, SynconeCampo> row = SynconeUtils.buildRecord(SynconeUtils.randomGguid(), lflds, new HashMap<String, Object>(), null, false, null);
                    return new DataRow(syncone, arg.tojstring(), row, script);
                }
            });

            set("createtable", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    return LuaValue.valueOf(syncone.createTable(arg.tojstring()));
                }
            });

            set("accessorytable", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue arg1, LuaValue arg2) {
                    // As in subtable_tablename, a missing table still returns true.
                    boolean ret = true;

                    final ContentValues tab = Syncone.getFirst(syncone.modelForTable("so_tables", new String[]{"gguid",
                            "param"
                    }, null, "tablename = ? COLLATE NOCASE", new String[]{arg1.tojstring()}));
                    if (tab != null) {
                        JSONObject param;
                        try {
                            param = new JSONObject(tab.getAsString("param"));
                        } catch (JSONException e) {
                            param = new JSONObject();
                        }
                        final boolean opened = syncone.openDatabase();
                        try {
                            // Stores the truthiness of the second argument under "TACC" in the
                            // table's param.
                            param.put("TACC", ScriptLibraryUtils.isTruthy(arg2));
                            final ContentValues modelsubtable = new ContentValues();
                            modelsubtable.put("tid", SynconeUtils.getTidNow());
                            modelsubtable.put("ut", syncone.getUserInfo().getAsString("username"));
                            modelsubtable.put("param", param.toString());
                            int cnt = syncone.getSQLiteDatabase().update("so_tables", modelsubtable, "gguid = ?", new String[]{
                                    tab.getAsString("gguid")
                            });
                            ret = cnt > 0 ? true : false;
                        } catch (Exception e) {
                            ret = false;
                        } finally {
                            if (opened == true) {
                                syncone.closeDatabase();
                            }
                        }
                    }
                    return LuaValue.valueOf(ret);
                }
            });

            set("createfield", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    final ContentValues modello = new ContentValues();
                    final String tablename = args.tojstring(1);
                    final String fieldname = args.tojstring(2);
                    final String fieldlabel = args.tojstring(3);
                    // Arguments are table, field, label, type, layout, panel and the editable and
                    // displayable flags.
                    final int fieldtype = args.toint(4);
                    final int fieldlayout = args.toint(5);
                    final String panel = args.tojstring(6);
                    final long flagedit = args.tolong(7);
                    final long flaglist = args.tolong(8);
                    // Creo lo style
                    modello.put("style", "{\"L\":" + (fieldlayout == 1 || fieldlayout == 2 || fieldlayout == 3 ? fieldlayout : 1) + "}");
                    modello.put("fieldlabel", fieldlabel);
                    // The label is written twice, to "fieldlabel" and "fieldlabel2".
                    modello.put("fieldlabel" + "2", fieldlabel);
                    modello.put("panel", panel);
                    modello.put("editable", flagedit);
                    modello.put("displayable", flaglist);
                    return LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf(syncone.createField(tablename, fieldname, fieldtype, modello))});
                }
            });

            set("name", LuaString.valueOf(syncone.getDatabase().name));

            set("iscloud", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Cloud is the opposite of the database's local flag.
                    return LuaValue.valueOf(!syncone.getDatabase().local);
                }
            });

            set("fieldexist", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue arg1, LuaValue arg2) {
                    return LuaValue.valueOf(syncone.fieldExists(arg1.tojstring(), arg2.tojstring()));
                }
            });

            set("tableexist", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    return LuaValue.valueOf(syncone.tableExists(arg.tojstring()));
                }
            });

            set("getsql", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    // The table name is taken from the SELECT text; columns with a matching
                    // so_fields definition get that definition.
                    final String tablename = SQLUtils.getNomeTabellaFromSelectSQL(arg.tojstring());
                    final Map<String, ContentValues> flds = getTableFieldsByName(syncone, tablename);
                    final List<Map<String, SynconeCampo>> ret = new ArrayList<>();
                    final List<ContentValues> dati = syncone.modelForQuery(arg.tojstring());
                    for (final ContentValues riga : dati) {
                        final Map<String, SynconeCampo> rec = new HashMap<>();
                        final Set<String> chiavi = riga.keySet();
                        for (final String chiave : chiavi) {
                            final Object valore = riga.get(chiave);
                            if (flds.containsKey(chiave) == true) {
                                final SynconeCampo campo = new SynconeCampo(flds.get(chiave), valore, null, null);
                                rec.put(chiave, campo);
                            } else {
                                // Columns with no definition get a type from their Java value:
                                // Boolean 4, Integer 9, Long 17, any other Number 10, everything
                                // else 0.
                                int tiporisultato = 0;
                                if (valore instanceof Boolean) {
                                    tiporisultato = 4;
                                } else if (valore instanceof Integer) {
                                    tiporisultato = 9;
                                } else if (valore instanceof Long) {
                                    tiporisultato = 17;
                                } else if (valore instanceof Number) {
                                    tiporisultato = 10;
                                } else {
                                    tiporisultato = 0;
                                }
                                final SynconeCampo campo = new SynconeCampo(chiave, tiporisultato, valore, null, null);
                                rec.put(chiave, campo);
                            }
                        }
                        ret.add(rec);
                    }
                    // A query whose table cannot be determined is tagged "_", which makes
                    // DataRow.save refuse its rows.
                    return new DataTable(syncone, StringUtils.defaultIfBlank(tablename, "_"), ret, script);
                }
            });

            set("setsql", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    // Runs any SQL statement as given; exceptions reach the script, and the
                    // finally block still closes a connection opened here.
                    boolean opened = syncone.openDatabase();
                    try {
                        syncone.getSQLiteDatabase().execSQL(arg.tojstring());
                    } finally {
                        if (opened == true) {
                            syncone.closeDatabase();
                        }
                    }
                    return LuaValue.NIL;
                }
            });

            set("deletedatarow", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    // The argument must be a table with "tablename" and "gguid" entries, such as a
                    // DataRow; nil is ignored.
                    if (arg != null && arg.isnil() == false) {
                        final boolean opened = syncone.openDatabase();
                        ContentValues record = syncone.modelForTable(arg.get("tablename").tojstring(), arg.get("gguid").tojstring());
                        if (record != null) {
                            // Only a record that exists is removed; an unknown gguid does nothing.
                            syncone.killRecords(arg.get("tablename").tojstring(), Collections.singletonList(record));
                        }
                        if (opened == true) {
                            syncone.closeDatabase();
                        }
                    }
                    return LuaValue.NIL;
                }
            });

            set("deletedatarowsql", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    final boolean opened = syncone.openDatabase();
                    try {
                        // Selects the rows first and then removes them from the table named in the
                        // same SQL text.
                        final List<ContentValues> datarows = syncone.modelForQuery(arg.tojstring());
                        final String table = SQLUtils.getNomeTabellaFromSelectSQL(arg.tojstring());
                        // If no table name can be read from the SQL, the selected rows are left in
                        // place.
                        if (table != null) {
                            syncone.killRecords(table, datarows);
                        }
                    } finally {
                        if (opened == true) {
                            syncone.closeDatabase();
                        }
                    }
                    return LuaValue.NIL;
                }
            });

            set("addsyncbox", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue arg1, LuaValue arg2) {
                    final boolean opened = syncone.openDatabase();
                    // Loads the record by table and gguid and writes it back unchanged through
                    // updateRecords, flagging an automatic sync.
                    final ContentValues box = syncone.modelForTable(arg1.tojstring(), arg2.tojstring());
                    if (box != null) {
                        syncone.updateRecords(arg1.tojstring(), Collections.singletonList(box));
                        syncone.flagAutoSync();
                    }
                    if (opened == true) {
                        syncone.closeDatabase();
                    }
                    return LuaValue.NIL;
                }
            });

            set("incrementcounter", new OneArgFunction() {
                @Override
                public LuaValue call(final LuaValue arg) {
                    // Local databases update the counter in place and return its formatted value
                    // at once; an unknown counter gives "".
                    if (syncone.getDatabase().local == true) {
                        final SynconeContatore c = SynconeContatore.load(syncone, arg.tojstring());
                        if (c != null) {
                            c.incrementaValore();
                            c.save(syncone);
                            return LuaValue.valueOf(c.format());
                        } else {
                            return LuaValue.valueOf("");
                        }
                    } else {
                        // Il database è INCLOUD, devo incrementare il contatore sul cloud
                        script.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final Context context = syncone.getContext();
                                final info.done.nios4.master.Database db = syncone.getDatabase();
                                final Map<String, Long> incrementi = new HashMap<String, Long>() {{
                                    put(arg.tojstring(), 1L);
                                }};
                                ContatoriUtils.incrementContatoriFromCloud(context, db, incrementi, new ContatoriUtils.CloudIncrementCallback() {
                                    @Override
                                    public void OnContatoriCloudIncremented(Map<String, Long[]> incrementati, Map<String, String> formatoriprecedenti, long timestamp) {
                                        // Any missing entry in the reply resumes with "".
                                        if (incrementati.containsKey(arg.tojstring()) == true && formatoriprecedenti.containsKey(arg.tojstring()) == true) {
                                            final Long[] numeriincrementati = incrementati.get(arg.tojstring());
                                            if (numeriincrementati != null && numeriincrementati.length > 0) {
                                                final String formatopreesistente = formatoriprecedenti.get(arg.tojstring());
                                                // The last number assigned is used, e.g. [41, 42]
                                                // gives 42.
                                                long ultimonumeroassegnato = numeriincrementati[numeriincrementati.length - 1];
                                                // The number is formatted with the counter's
                                                // previous format pattern.
                                                final String formatonuovo = SynconeContatore.format(formatopreesistente, ultimonumeroassegnato);

                                                // Ricarico i contatori dal cloud
                                                ContatoriUtils.loadContatoriFromCloud(context, db, new ContatoriUtils.CloudLoadCallback() {
                                                    @Override
                                                    public void OnContatoriCloudLoaded() {
                                                        // The counters are reloaded before resuming, and the
                                                        // new value is returned whether the reload succeeds
                                                        // or fails.
                                                        script.resume(LuaValue.varargsOf(
                                                                new LuaValue[]{
                                                                        LuaValue.valueOf(formatonuovo)
                                                                }));
                                                    }

                                                    @Override
                                                    public void OnContatoriCloudError(String errId, String msg) {
                                                        script.resume(LuaValue.varargsOf(
                                                                new LuaValue[]{
                                                                        LuaValue.valueOf(formatonuovo)
                                                                }));
                                                    }
                                                });
                                            } else {
                                                script.resume(LuaValue.varargsOf(
                                                        new LuaValue[]{
                                                                LuaValue.valueOf("")
                                                        }));
                                            }
                                        } else {
                                            script.resume(LuaValue.varargsOf(
                                                    new LuaValue[]{
                                                            LuaValue.valueOf("")
                                                    }));
                                        }
                                    }

                                    @Override
                                    public void OnContatoriCloudNoNetwork() {
                                        script.resume(LuaValue.varargsOf(
                                                new LuaValue[]{
                                                        LuaValue.valueOf("")
                                                }));
                                    }

                                    @Override
                                    public void OnContatoriCloudError(String errId, String msg) {
                                        script.resume(LuaValue.varargsOf(
                                                new LuaValue[]{
                                                        LuaValue.valueOf("")
                                                }));
                                    }
                                });
                            }
                        });
                        // arg(1) is the formatted counter string passed to resume, or "" on any
                        // failure.
                        return script.yield().arg(1);
                    }
                }
            });

            set("getind", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    // Hands out the next ind for the named table.
                    return LuaValue.valueOf(SynconeUtils.getNextInd(syncone, arg.tojstring()));
                }
            });

            set("getconst", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    // Keys match ignoring case; a missing constant or a null value gives "".
                    final ContentValues modelloconst = Syncone.getFirst(syncone.modelForTable("so_constant", null, null, "constantkey" +
                            " = ? COLLATE NOCASE", new String[]{arg.tojstring()}));
                    return LuaValue.valueOf(modelloconst != null ? StringUtils.defaultIfEmpty(modelloconst.getAsString("constantvalue"), "") : "");
                }
            });

            set("setconst", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue arg1, LuaValue arg2) {
                    ContentValues modelloconst = Syncone.getFirst(syncone.modelForTable("so_constant", null, null, "constantkey" +
                            " = ? COLLATE NOCASE", new String[]{arg1.tojstring()}));
                    // A missing constant is created from so_constant's field definitions with a
                    // random gguid, then given the requested key.
                    if (modelloconst == null) {
                        final Map<String, ContentValues> flds = getTableFieldsByName(syncone, "so_constant");
                        final List<ContentValues> lflds = new ArrayList<ContentValues>(flds.values());
                        final Map<String, SynconeCampo> row = SynconeUtils.buildRecord(SynconeUtils.randomGguid(), lflds, new HashMap<String, Object>(), null, false, null);
                        modelloconst = SynconeUtils.recordToContentValues(row.values());
                        modelloconst.put("constantkey", arg1.tojstring());
                    }
                    modelloconst.put("constantvalue", arg2.tojstring());
                    // The value is stored as text and an automatic sync is flagged.
                    syncone.updateRecords("so_constant", Collections.singletonList(modelloconst));
                    syncone.flagAutoSync();
                    return LuaValue.NIL;
                }
            });

            set("dbnull", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg1) {
                    // True for nil only; Lua's false and empty strings count as present.
                    boolean ret = (arg1 == null || arg1 == LuaValue.NIL || arg1.isnil());

                    return LuaValue.valueOf(ret);
                }
            });

            set("createdocument", new ThreeArgFunction() {
                @Override
                public LuaValue call(LuaValue arg1, LuaValue arg2, LuaValue arg3) {
                    // Arguments are the print template name, the record's table and its gguid.
                    final Program.Implementation item = impl.get();
                    if (item != null) {
                        final FragmentActivity activity = item.getActivity();
                        if (activity != null) {
                            final ContentValues valcurrrow = syncone.modelForTable(arg2.tojstring(), arg3.tojstring());
                            final List<ContentValues> flds = syncone.modelForTable("so_fields", null, null, true, "tablename" +
                                    " = ? COLLATE NOCASE AND " + "eli" + " == 0", new String[]{arg2.tojstring()});
                            // A record that cannot be found leaves currrow null, so field
                            // references in the template resolve to null.
                            final Map<String, SynconeCampo> currrow = (valcurrrow != null) ? SynconeUtils.buildRecord(arg3.tojstring(), flds, valcurrrow, null) : null;

                            // Resolves template keys: "$name" reads a constant, "[field]" reads
                            // that field of the record, and any other key gives null.
                            final Operazionale.DataSource source = key -> {
                                Object o = null;
                                if (StringUtils.isNotEmpty(key) == true) {
                                    switch (key.charAt(0)) {
                                        case '$': {
                                            o = SynconeCostantiProvider.get().getValoreCostante(syncone, key);
                                            break;
                                        }
                                        case '[': {
                                            final String fldname = Operazionale.nomeCampoInChiaveEspressione(key);
                                            SynconeCampo field = null;
                                            if (currrow != null) {
                                                field = currrow.get(fldname);
                                            }
                                            if (field != null) {
                                                o = field.getObj();
                                            }
                                            break;
                                        }
                                    }
                                }
                                return o;
                            };

                            // Builds the document for this record and compiles its first page
                            // immediately.
                            final PrintDocument print = new PrintDocument(new WeakReference<>(activity), syncone, arg1.tojstring(), source,
                                    item.getProgressOverlay(), item.getOwnFragmentManager(), script);
                            print.compileHtml();
                            return print;
                        } else {
                            // Thrown when the host activity is gone, so the script receives an
                            // error instead of a document.
                            throw new LuaError("Cannot create print document now, weak reference has been unloaded");
                        }
                    } else {
                        throw new LuaError("Cannot create print document now, weak reference has been unloaded");
                    }
                }
            });

            set("uploadfiletoserver", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue gguid, LuaValue destfilename) {
                    final Program.Implementation item = impl.get();
                    if (item != null) {
                        final FragmentActivity activity = item.getActivity();
                        if (activity != null) {
                            script.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The gguid may arrive packed and is unpacked first; the file
                                    // is fetched on the UI thread.
                                    syncone.getDatabase().fileManager(activity).getFileForGGUID(activity, ScriptLibraryUtils.getOrUnpackFileGGUID(gguid.tojstring()),
                                            new WeakReference<SynconeFileManager.FileCallback>(fileCallbackReference = new SynconeFileManager.SimpleFileCallback() {
                                                @Override
                                                public void onFileManagerFile(File file) {
                                                    // The file is uploaded in the background and the
                                                    // script resumes with the path on the server.
                                                    ScriptLibraryUtils.uploadTemporaryFileInBackground(syncone, file, destfilename.tojstring(), fullpathnameOnServer -> {
                                                        fileCallbackReference = null;
                                                        script.resume(LuaValue.varargsOf(
                                                                new LuaValue[]{
                                                                        LuaValue.valueOf(fullpathnameOnServer)
                                                                }));
                                                    });
                                                }

                                                @Override
                                                public void onFileManagerError(Exception error) {
                                                    // Any file-manager error resumes the script with "".
                                                    fileCallbackReference = null;
                                                    script.resume(LuaValue.varargsOf(
                                                            new LuaValue[]{
                                                                    LuaValue.valueOf("")
                                                            }));
                                                }
                                            }));
                                }
                            });
                            // The script waits for the upload result; without a host or activity
                            // "" is returned at once.
                            return script.yield().arg(1);
                        } else {
                            return LuaValue.valueOf("");
                        }
                    } else {
                        return LuaValue.valueOf("");
                    }
                }
            });

        }

        /**
         * Per-object cache of field definitions keyed by the exact table name string, even though
         * the query ignores case, so "Orders" and "orders" are cached separately.
         */
        private Map<String,Map<String,ContentValues>> bufferTableFieldsByName = new HashMap<>();

        public Map<String, ContentValues> getTableFieldsByName(Syncone syncone, String tableName) {
            // Only the first request per name hits the database; fields created later through
            // createfield are not seen by this object's cache.
            if (!bufferTableFieldsByName.containsKey(tableName)) {
                // read field list from the database
                Map<String, ContentValues> tableFieldsByName = new HashMap<>();
                for (ContentValues fieldModel : syncone.modelForTable(
                        "so_fields",
                        null,
                        null,
                        "tablename = ? COLLATE NOCASE ",
                        new String[]{ tableName })) {
                    // Each so_fields record is keyed by its "fieldname" value.
                    String fieldName = fieldModel.getAsString("fieldname");
                    tableFieldsByName.put(fieldName, fieldModel);
                }
                bufferTableFieldsByName.put(tableName, tableFieldsByName);
            }
            return bufferTableFieldsByName.get(tableName);
        }
    }

    /**
     * Lua table exposed to scripts as the Nios4 standard library. Each key is a Lua function.
     * Functions that open a screen register this Program on EventBus and suspend the script with
     * yield until a result resumes it.
	 * Lua-facing program object. Its uid tags the screens it opens, so the closed and result
	 * events carry it back and only this program resumes. Each handler unregisters before
	 * resuming, so later events of any kind no longer reach it.
     */
    public static class Program extends LuaTable {

        /**
         * Random per Program; tags every screen and dialog this program opens so the EventBus
         * handlers below can tell its events apart.
         */
        private final String uid = UUID.randomUUID().toString();
        private final Script script;

        /**
         * Host screen that runs the script; it provides the activity, a fragment manager and the
         * progress overlay.
         */
        public interface Implementation {
            FragmentActivity getActivity();
            FragmentManager getOwnFragmentManager();
            ProgressOverlayUtil getProgressOverlay();
        }

        public Program(WeakReference<Implementation> implementation, final Syncone syncone, final Script script) {

            this.script = script;

            // The activity is captured weakly at construction, so the host must be present when
            // the Program is built.
            final WeakReference<FragmentActivity> contextWeakReference = new WeakReference<>(implementation.get().getActivity());
            // Lambdas and anonymous classes below need this Program for EventBus registration and
            // the uid.
            Program self = this;
            set("type", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    // Returns the fixed value 2 for every Program.
                    return LuaValue.valueOf(2);
                }
            });
            set("newdataform", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    Context context = contextWeakReference.get();
                    if (context != null) {
                        // nil when the activity has already been released.
                        return new DataForm(new WeakReference<>(context), script);
                    } else {
                        return LuaValue.NIL;
                    }
                }
            });
            set("newformtable", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    Context context = contextWeakReference.get();
                    if (context != null) {
                        return new FormTable(new WeakReference<>(context), script);
                    } else {
                        return LuaValue.NIL;
                    }
                }
            });
            set("newxmldocument", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    // The XML document keeps the activity reference only for writing files in
                    // save.
                    return new XMLDocument(contextWeakReference, script);
                }
            });
            set("newfileinfo", new OneArgFunction() {
                @Override public LuaValue call(LuaValue path) {
                    return new FileInfo(path.tojstring());
                }
            });
            set("newhttprequest", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    return new HttpRequest(contextWeakReference, script);
                }
            });
            set("newemail", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    return new EMail(implementation, script);
                }
            });
            set("newemailv2", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    return new EmailV2(implementation, script);
                }
            });
            set("newnotification", new ZeroArgFunction() {
                // Null table and record make the notification unlinked; the constructor turns both
                // into "".
                @Override public LuaValue call() { return new Notification(syncone, null,
                        null, script); }
            });
            set("showdataview", new TwoArgFunction() {
                @Override public LuaValue call(LuaValue tableName, LuaValue gguid) {
                    Context context = contextWeakReference.get();
                    if (context != null) {
                        script.runOnUiThread(() -> {
                            EventBus.getDefault().register(self);
                            // A blank gguid opens the editor for a new record of the table;
                            // otherwise the existing record is opened for editing.
                            boolean isRecordNotExist = StringUtils.isBlank(gguid.tojstring());
                            Intent intent = isRecordNotExist ? DettaglioActivity.buildIntentForNew(context,
                                    tableName.tojstring(), null, null) : DettaglioActivity.buildIntentForEditing(
                                    context, tableName.tojstring(), gguid.tojstring());
                            // The uid rides along in the intent so the closed event names this
                            // program.
                            context.startActivity(intent.putExtra("dataViewUID", self.uid));
                        });
                        // The script waits until onDataViewClosed resumes it.
                        script.yield();
                    }
                    return LuaValue.NIL;
                }
            });
            set("showgalleryitem", new VarArgFunction() {
                @Override public Varargs invoke(final Varargs args) {

                    // Arguments are the model record's gguid, its table, the module gguid and the
                    // buy button label.
                    String modelloGguid = args.tojstring(1);
                    String tableName = args.tojstring(2);
                    String moduleGguid = args.tojstring(3);
                    String buyLabel = args.tojstring(4);

                    Context context = contextWeakReference.get();
                    if (context != null) {

                        // Cerca modulo, tabella e modello
                        ContentValues module = HomeUtils.findModulo(context, moduleGguid);
                        ContentValues tableRecord = Syncone.getFirst(syncone.modelForTable("so_tables",
                                null, null, "tablename = ? COLLATE NOCASE",
                                new String[] { tableName }));

                        ContentValues modelRecord = syncone.modelForTable(tableName, modelloGguid);
                        // If the module, table or model record is missing, nothing is shown and
                        // the script does not wait.
                        if (module != null && tableRecord != null && modelRecord != null) {
                            script.runOnUiThread(() -> {
                                EventBus.getDefault().register(self);

                                // Crea item
                                DataListItem dataListItem = CartPopupActivity.buildItem(context, syncone,
                                        module, tableRecord, modelRecord);

                                // Mostra la finestra popup del carrello
                                Intent cartContainerIntent = CartPopupActivity.buildIntent(context, tableName,
                                        module.getAsString("gguid"), dataListItem, false, buyLabel);
                                context.startActivity(cartContainerIntent
                                        .putExtra("programUID", self.uid));

                            });

                            // Attendi dati (continua-resume())
                            script.yield();
                        }
                    }
                    return LuaValue.NIL;
                }
            });
            set("showpdffromsection", new ThreeArgFunction() {
                @Override public LuaValue call(LuaValue catGguid, LuaValue moduleGguid, LuaValue pageGguid) {
                    Context context = contextWeakReference.get();
                    // Both the context and the host activity must still exist, otherwise nothing
                    // happens.
                    FragmentActivity activity = implementation.get() != null
                            ? implementation.get().getActivity() : null;
                    if (context != null && activity != null) {

                        // Cerca modulo, catalogo e pagina
                        ContentValues module = HomeUtils.findModulo(context, moduleGguid.tojstring());
                        if (module == null)
                            return LuaValue.NIL;

                        // The catalog is searched only among the module's visible catalogs.
                        List<ContentValues> cats = CatalogoUtils.getCataloghiVisibili(syncone,
                                module.getAsString("gguid"), false, 0);
                        ContentValues cat = ScriptLibraryUtils.findRecordWithGGUID(cats, catGguid.tojstring());
                        if (cat == null)
                            return LuaValue.NIL;
                        ContentValues page = null;
                        // A page gguid is optional; when given it must match a visible page of the
                        // catalog, otherwise nothing opens.
                        if (StringUtils.isNotBlank(pageGguid.tojstring())) {
                            List<ContentValues> pages = CatalogoUtils.getPagineVisibili(syncone, cat.getAsString("gguid"));
                            page = ScriptLibraryUtils.findRecordWithGGUID(pages, pageGguid.tojstring());
                            if (page == null)
                                return LuaValue.NIL;
                        }

                        // Naviga direttamente all'activity dei cataloghi
                        ContentValues finalPage = page;
                        // Opens the catalog screen on the UI thread and returns at once without
                        // waiting.
                        script.runOnUiThread(() ->
                                CatalogoActivity.startActivity(context, cat.getAsString("gguid"),
                                        finalPage != null ? finalPage.getAsString("gguid") : null,
                                        module.getAsString("gguid")));
                    }
                    return LuaValue.NIL;
                }
            });
            set("opensection", new OneArgFunction() {
                @Override public LuaValue call(final LuaValue moduleGguid) {
                    Context context = contextWeakReference.get();
                    FragmentActivity activity = implementation.get() != null
                            ? implementation.get().getActivity() : null;
                    if (context != null && activity != null) {

                        // Cerca modulo
                        ContentValues module = HomeUtils.findModulo(context, moduleGguid.tojstring());
                        if (module == null)
                            return LuaValue.NIL;

                        // Naviga tramite la sidebar della home
                        if (!(activity instanceof HomeActivity))
                            return LuaValue.NIL;

                        SidebarFragment sidebarFragment = ((HomeActivity) activity).getSidebarFragment();
                        if (sidebarFragment != null)
                            sidebarFragment.selectModulo(module.getAsString("gguid"), false, 0);
                    }
                    return LuaValue.NIL;
                }
            });
            set("refreshsection", new OneArgFunction() {
                @Override public LuaValue call(final LuaValue table) {

                    // Notifica l'aggiornamento della tabella tramite EventBus
                    script.runOnUiThread(() -> {
                        SynconeEvents.DidUpdate msg = new SynconeEvents.DidUpdate();
                        msg.getTablesNames().add(table.tojstring());
                        EventBus.getDefault().post(msg);
                    });

                    return LuaValue.NIL;
                }
            });

            set("getusername", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    if (syncone != null) {
                        String username = syncone.getUserInfo().getAsString("username");
                        // A blank username gives nil.
                        if (StringUtils.isNotBlank(username))
                            return LuaValue.valueOf(username);
                    }
                    return LuaValue.NIL;
                }
            });
            set("getusercategory", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    if (syncone != null) {
                        return LuaValue.valueOf(syncone.getUserPermission());
                    }
                    return LuaValue.NIL;
                }
            });
            set("getuserid", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    if (syncone != null) {
                        Integer userId = syncone.getUserInfo().getAsInteger("id");
                        // A missing id gives nil here, while getstringuserid returns "" in the
                        // same case.
                        if (userId != null)
                            return LuaValue.valueOf(userId);
                    }
                    return LuaValue.NIL;
                }
            });
            set("getstringuserid", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    if (syncone != null) {
                        Integer userId = syncone.getUserInfo().getAsInteger("id");
                        if (userId != null)
                            return LuaValue.valueOf(String.valueOf(userId));
                    }
                    return LuaValue.valueOf("");
                }
            });
            set("getownerid", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    // Databases without an owner report id 0 and, below, an empty username.
                    if (syncone != null && syncone.getDatabase().owner != null)
                        return LuaValue.valueOf(syncone.getDatabase().owner.id);
                    return LuaValue.valueOf(0);
                }
            });
            set("getownerusername", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    if (syncone != null && syncone.getDatabase().owner != null) {
                        return LuaValue.valueOf(syncone.getDatabase().owner.email);
                    }
                    return LuaValue.valueOf("");
                }
            });
            set("listlocalusers", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    if (syncone != null) {
                        LuaTable table = new LuaTable();
                        // Local users whose eli is 0, returned as a 1-based list of usernames.
                        List<ContentValues> items = syncone.modelForTable("so_local_users",
                                new String[] { "username" }, null, "eli = 0", null);
                        for (int i = 0; i < items.size(); i++) {
                            table.set(i + 1, LuaValue.valueOf(items.get(i).getAsString("username")));
                        }
                        return table;
                    }
                    return LuaValue.NIL;
                }
            });
            set("listnamedatabases", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    Context context = contextWeakReference.get();
                    if (context != null) {
                        LuaTable table = new LuaTable();
                        int i = 1;
                        // Databases that pass DatabaseManager's seed filter, in the map's value
                        // order.
                        for (info.done.nios4.master.Database database: DatabaseManager.getDatabasesWithSeedFilter(context).values()) {
                            table.set(i++, LuaValue.valueOf(database.name));
                        }
                        return table;
                    }
                    return LuaValue.NIL;
                }
            });
            set("listpathdatabases", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    Context context = contextWeakReference.get();
                    if (context != null) {
                        LuaTable table = new LuaTable();
                        int i = 1;
                        for (info.done.nios4.master.Database database: DatabaseManager.getDatabasesWithSeedFilter(context).values()) {
                            // The absolute file path of each database, in the same order as
                            // listnamedatabases.
                            table.set(i++, LuaValue.valueOf(context.getDatabasePath(database
                                    .syncone(context).getDatabaseFileName())
                                    .getAbsolutePath()));
                        }
                        return table;
                    }
                    return LuaValue.NIL;
                }
            });
            set("usertoken", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    Context context = contextWeakReference.get();
                    if (context != null) {
                        User user = UserLoginManager.getUser(context);
                        // nil when no user is logged in.
                        if (user != null)
                            return LuaValue.valueOf(user.token);
                    }
                    return LuaValue.NIL;
                }
            });
            set("useradmin", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    Context context = contextWeakReference.get();
                    if (context != null) {
                        info.done.nios4.master.Database db = DatabaseManager.getCurrentDatabase(context);
                        if (db != null) {
                            return LuaValue.valueOf(db.admin);
                        }
                    }
                    return LuaValue.NIL;
                }
            });
            set("usereasy", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    if (syncone != null) {
                        JSONObject params = syncone.getUserParamsOrEmpty();
                        // Reads the "easy" flag from the user's parameters using a truthy check.
                        return LuaValue.valueOf(SynconeJSONUtils.optTruthy(params, "easy"));
                    }
                    return LuaValue.NIL;
                }
            });
            set("useranonymous", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    Context context = contextWeakReference.get();
                    if (context != null) {
                        return LuaValue.valueOf(UserLoginManager.isAnonymous(context));
                    }
                    return LuaValue.NIL;
                }
            });
            set("userdisplayname", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    if (syncone != null) {
                        // Missing display names and initials come back as "".
                        return LuaValue.valueOf(syncone.getUserParamsOrEmpty().optString("display_name", ""));
                    }
                    return LuaValue.NIL;
                }
            });
            set("userinitials", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    if (syncone != null) {
                        return LuaValue.valueOf(syncone.getUserParamsOrEmpty().optString("initials", ""));
                    }
                    return LuaValue.NIL;
                }
            });

            set("newdatauser", new OneArgFunction() {
                @Override public LuaValue call(LuaValue email) {
                    SynconeUsersProvider.User user = SynconeUsersProvider.getUserByEmail(syncone, email.tojstring());
                    return user != null ? new DataUser(user) : LuaValue.NIL;
                }
            });

            set("searchdatauser", new OneArgFunction() {
                @Override public LuaValue call(LuaValue label) {
                    SynconeUsersProvider.User user = SynconeUsersProvider.getUserByLabel(syncone, label.tojstring());
                    return user != null ? new DataUser(user) : LuaValue.NIL;
                }
            });

            set("isallowed", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue uid) {
                    return LuaValue.valueOf(syncone.isUserAllowed(uid.tolong()));
                }
            });

            set("isallowedcategory", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue categoryFlags, LuaValue categorie) {
                    // Bitwise AND of the two values, e.g. flags 6 and category 4 give true, flags
                    // 6 and category 1 give false.
                    return LuaValue.valueOf((categoryFlags.tolong() & categorie.tolong()) != 0);
                }
            });

            set("showlogin", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    Context context = contextWeakReference.get();
                    if (context != null) {
                        // Starts the login screen and returns at once; the script does not wait
                        // for the login.
                        Intent intent = new Intent(context, LoginActivity.class);
                        context.startActivity(intent);
                    }
                    return LuaValue.NIL;
                }
            });
            set("openurl", new OneArgFunction() {
                @Override public LuaValue call(LuaValue urlstring) {
                    Context context = contextWeakReference.get();
                    if (context != null) {
                        // Hands the address to whatever app handles ACTION_VIEW for it.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlstring.tojstring()));
                        context.startActivity(intent);
                    }
                    return LuaValue.NIL;
                }
            });
            set("webrequest", new TwoArgFunction() {
                @Override public LuaValue call(LuaValue urlstring, LuaValue datastring) {
                    try {
                        // nil data sends a GET, anything else a POST with that text; the call
                        // blocks the script thread, and an IOException gives "".
                        String data = datastring.isnil() ? null : datastring.tojstring();
                        String result = Request.requestStringSync(urlstring.tojstring(),
                                null, data == null ? "GET" : "POST", data);
                        return LuaValue.valueOf(result);
                    } catch (IOException e) {
                        return LuaValue.valueOf("");
                    }
                }
            });

            set("geocoding", new OneArgFunction() {
                @Override public LuaValue call(LuaValue address) {
                    Context context = contextWeakReference.get();
                    if (context != null) {
                        try {

                            // Esegui la richiesta
                            JSONArray positions = requestGeocodingSync(context, syncone, address.tojstring());
                            LuaValue[] values = new LuaValue[positions.length()];

                            // Aggiungi i risultati
                            for (int i = 0; i < positions.length(); i++) {
                                JSONObject position = positions.getJSONObject(i);
                                values[i] = LuaValue.listOf(new LuaValue[]{
                                        LuaValue.valueOf(position.optString("formatted", "")),
                                        LuaValue.valueOf(position.getJSONObject("location").optDouble("lat", 0)),
                                        LuaValue.valueOf(position.getJSONObject("location").optDouble("lng", 0)),
                                });
                            }

                            return LuaValue.listOf(values);

                        } catch (Exception e) {
                            return LuaValue.listOf(LuaValue.NOVALS);
                        }
                    }

                    return LuaValue.listOf(LuaValue.NOVALS);
                }
            });

            set("geocodingreverse", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue latitudine, LuaValue longitudine) {
                    Context context = contextWeakReference.get();
                    if (context != null) {
                        try {

                            // Esegui la richiesta
                            JSONArray positions = requestGeocodingSync(context, syncone,
                                    latitudine.todouble(), longitudine.todouble());
                            LuaValue[] values = new LuaValue[positions.length()];

                            // Aggiungi i risultati
                            for (int i = 0; i < positions.length(); i++) {
                                JSONObject position = positions.getJSONObject(i);
                                values[i] = LuaValue.valueOf(position.optString("formatted", ""));
                            }

                            return LuaValue.listOf(values);

                        } catch (Exception e) {
                            return LuaValue.listOf(LuaValue.NOVALS);
                        }
                    }

                    return LuaValue.listOf(LuaValue.NOVALS);
                }
            });

            set("geolocation", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    // The activity is needed here to show the dialog.
                    FragmentActivity activity = contextWeakReference.get();
                    if (activity != null) {
                        script.runOnUiThread(() -> {
                            EventBus.getDefault().register(self);
                            GeoLocationDialogFragment df = GeoLocationDialogFragment.newInstance();
                            // The tag comes back in the dialog's events, so only this program resumes.
                            df.show(activity.getSupportFragmentManager(), self.uid);
                        });

                        // Attende il risultato
                        LuaValue geodata = script.yield().arg(1);
                        // A confirmed location arrives as {latitude, longitude, accuracy};
                        // anything else falls through to three zeros.
                        if (geodata.istable())
                            return geodata;
                    }
                    return LuaValue.listOf(new LuaValue[]{ LuaValue.ZERO, LuaValue.ZERO, LuaValue.ZERO });
                }
            });

            set("newsubscript", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue gguid) {
                    // Reperisce il model dello script
                    ContentValues model = syncone.modelForTable("so_scriptslua", gguid.tojstring());
                    if (model != null) {
                        // Costruisce lo script relativo
                        return new SubScript(ScriptUtils.buildScript(implementation.get(), syncone, model), script);
                    } else {
                        return LuaValue.NIL;
                    }
                }
            });

            set("showwarning", new OneArgFunction() {
                @Override public LuaValue call(LuaValue arg) {
                    // showwarning and showerror call the same helper with the same arguments, so
                    // here they behave identically.
                    return ScriptLibraryUtils.showMessage(new WeakReference<>(contextWeakReference.get()), script, arg);
                }
            });
            set("showconfirm", new OneArgFunction() {
                @Override public LuaValue call(LuaValue arg) {
                    // showconfirm's answer is whatever the helper returns for the dialog.
                    return ScriptLibraryUtils.showConfirm(contextWeakReference, script, arg);
                }
            });
            set("showerror", new OneArgFunction() {
                @Override public LuaValue call(LuaValue arg) {
                    return ScriptLibraryUtils.showMessage(new WeakReference<>(contextWeakReference.get()), script, arg);
                }
            });
            set("forcesync", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    // Only records the request as a flag on the script; no sync starts here.
                    script.setCustomFlag("forcesync", true);
                    return LuaValue.NIL;
                }
            });
            set("showinputbox", new ThreeArgFunction() {
                @Override
                public LuaValue call(LuaValue title, LuaValue prompt, LuaValue multiline) {
                    script.runOnUiThread(() -> {

                        FragmentActivity activity = contextWeakReference.get();
                        if (activity != null) {
                            // The script waits for the entered text; if the activity is gone it
                            // resumes at once with "".
                            ScriptLibraryUtils.showPrompt(activity, title.tojstring(), prompt.tojstring(),
                                    ScriptLibraryUtils.isTruthy(multiline), text ->
                                            script.resume(LuaValue.varargsOf(new LuaValue[]{ LuaValue.valueOf(text) })));
                        } else {
                            script.resume(LuaValue.varargsOf(new LuaValue[]{ LuaValue.valueOf("") }));
                        }
                    });

                    return script.yield().arg(1);
                }
            });
            set("showmessagebox", new ThreeArgFunction() {
                @Override
                public LuaValue call(LuaValue title, LuaValue buttonsId, LuaValue iconId) {
                    script.runOnUiThread(() -> {

                        FragmentActivity activity = contextWeakReference.get();
                        if (activity != null) {
                            // The script waits for the key of the button pressed; if the activity
                            // is gone it resumes with 0.
                            ScriptLibraryUtils.showMessageBox(activity, title.tojstring(),
                                    buttonsId.toint(), iconId.toint(), key ->
                                            script.resume(LuaValue.varargsOf(new LuaValue[]{ LuaValue.valueOf(key.intValue()) })));
                        } else {
                            script.resume(LuaValue.varargsOf(new LuaValue[]{ LuaValue.valueOf(0) }));
                        }
                    });

                    return script.yield().arg(1);
                }
            });
            set("showhtml", new ThreeArgFunction() {
                @Override public LuaValue call(LuaValue title, LuaValue htmlContatList, LuaValue htmlContent) {
                    Context context = contextWeakReference.get();
                    if (context != null) {

                        script.runOnUiThread(() -> {

                            // Registration happens before the popup opens so its closed event
                            // reaches this program.
                            EventBus.getDefault().register(self);

                            // Memorizza i dati di apertura
                            NiosHtmlPopupActivity.OpenEvent eventData = new NiosHtmlPopupActivity.
                                    OpenEvent(htmlContent.tojstring(), title.tojstring(), self.uid);
                            // The sticky event carries the content, title and uid, letting the
                            // popup read them once it starts.
                            EventBus.getDefault().postSticky(eventData);

                            // Apri l'interfaccia richiesta
                            Intent intent = new Intent(context, NiosHtmlPopupActivity.class);
                            context.startActivity(intent.putExtra("programUID", self.uid));
                        });

                        // The script waits until onNiosHtmlPopupClosed resumes it.
                        script.yield();
                    }
                    return LuaValue.NIL;
                }
            });
            set("refreshpresentation", new OneArgFunction() {
                @Override public LuaValue call(LuaValue uuid) {
                    NiosHtmlPopupActivity.RefreshEvent eventData = new NiosHtmlPopupActivity.
                            RefreshEvent(uuid.tojstring());

                    // A plain, non-sticky post: only popups open right now see it, and the script
                    // does not wait.
                    EventBus.getDefault().post(eventData);
                    return LuaValue.NIL;
                }
            });
            set("dismisspresentation", new OneArgFunction() {
                @Override public LuaValue call(LuaValue uuid) {
                    NiosHtmlPopupActivity.CloseEvent eventData = new NiosHtmlPopupActivity.
                            CloseEvent(uuid.tojstring());

                    // Also non-sticky; the popup with that uuid closes itself if it is listening.
                    EventBus.getDefault().post(eventData);
                    return LuaValue.NIL;
                }
            });
            set("readnfc", new ZeroArgFunction() {
                @Override
                public LuaValue call() {

                    Context context = contextWeakReference.get();
                    if (context != null) {

                        script.runOnUiThread(() -> {
                            // Registration comes before the reader starts so its result event is
                            // not missed.
                            EventBus.getDefault().register(self);
                            context.startActivity(new Intent(context,
                                    NfcReaderActivity.class).putExtra("programUID", self.uid));
                        });

                        // Attende il risultato
                        return script.yield().arg(1);
                    }

                    return LuaValue.listOf(LuaValue.NOVALS);
                }
            });
            set("showsubtable", new ThreeArgFunction() {
                @Override
                public LuaValue call(LuaValue tableName, LuaValue fieldName, LuaValue otherTableFieldName) {
                    Context context = contextWeakReference.get();
                    if (context != null) {

                        // Looks up the subtable field ignoring case; a missing field gives an
                        // empty list without waiting.
                        ContentValues fieldModel = Syncone.getFirst(syncone.modelForTable("so_fields",
                                null, null, "tablename = ? COLLATE NOCASE AND fieldname = ? COLLATE NOCASE",
                                new String[]{ tableName.tojstring(), fieldName.tojstring() }));

                        if (fieldModel != null) {
                            SynconeCampo subtableField = new SynconeCampo(fieldModel);

                            // The linked table comes from the field's "ntab" parameter; the other
                            // field may not exist, and then null is passed on.
                            ContentValues otherFieldModel = Syncone.getFirst(syncone.modelForTable("so_fields",
                                    null, null, "tablename = ? COLLATE NOCASE AND fieldname = ? COLLATE NOCASE",
                                    new String[]{
                                            subtableField.getJsonParametriOrEmpty().optString("ntab"),
                                            otherTableFieldName.tojstring()
                                    }));

                            Intent intent = new Intent(context, CampoEditorSottotabellaActivity.class);

                            script.runOnUiThread(() -> {
                                EventBus.getDefault().register(self);
                                // The sticky open event hands the fields and uid to the editor
                                // screen.
                                EventBus.getDefault().postSticky(new CampoEditorSottotabellaActivity.OpenEvent(
                                        subtableField, otherFieldModel != null ? new SynconeCampo(otherFieldModel) : null,
                                        self.uid));

                                context.startActivity(intent.putExtra("programUID", self.uid));
                            });

                            // The script waits for the selection, which onSubTableSelection turns
                            // into a list of strings.
                            return script.yield().arg(1);
                        }
                    }
                    return LuaValue.listOf(LuaValue.NOVALS);
                }
            });
            set("getcarttable", new OneArgFunction() {
                @Override public LuaValue call(final LuaValue cartName) {
                    // A snapshot of the named cart; changes reach the cart only through the
                    // table's savecart.
                    return new CartTable(syncone, CartManager.get().getCart(syncone, cartName.tojstring()));
                }
            });
            set("insertcart", new VarArgFunction() {
                @Override public Varargs invoke(final Varargs args) {

                    String cartName = args.tojstring(1);
                    String value1 = args.tojstring(2);
                    String value2 = args.tojstring(3);
                    double quantity = args.todouble(4);

                    // Adding needs a cart name, a first key and a positive quantity; otherwise the
                    // call does nothing.
                    if (StringUtils.isNotBlank(cartName)
                            && StringUtils.isNotBlank(value1) && quantity > 0) {

                        Cart cart = CartManager.get().getCart(syncone, cartName);
                        cart.addItem(syncone, new Cart.Item(value1, value2, quantity));
                    }

                    return LuaValue.NIL;
                }
            });
            set("getparam", new OneArgFunction() {
                @Override public LuaValue call(LuaValue name) {
                    LuaValue value = ScriptLibrary.getParam(name.tojstring());
                    // Missing keys come back as nil instead of Java null.
                    return value != null ? value : LuaValue.NIL;
                }
            });
            set("setparam", new TwoArgFunction() {
                @Override public LuaValue call(LuaValue name, LuaValue value) {
                    // Any Lua value is stored, tables included, and shared with every later
                    // reader.
                    ScriptLibrary.setParam(name.tojstring(), value);
                    return LuaValue.NIL;
                }
            });
            set("clearparam", new ZeroArgFunction() {
                @Override public LuaValue call() {
                    ScriptLibrary.clearParams();
                    return LuaValue.NIL;
                }
            });

        }

		// Geocodes an address through the master web service
		private static JSONArray requestGeocodingSync(Context context, Syncone syncone, String address) throws IOException,
				JSONException {
			// Synchronous POST of {"address": ...}; the "geocoding" array of the JSON reply is
			// returned, and a missing array throws.
			String geocodingURL = getGeocodingURL(context, syncone);
			JSONObject request = new JSONObject();
			request.put("address", address);
			return Request.JSON.requestJSONObjectSync(geocodingURL, null, "POST", request.toString())
					.getJSONArray("geocoding");
		}

		// Reverse-geocodes a coordinate pair through the master web service
		private static JSONArray requestGeocodingSync(Context context, Syncone syncone, double latitude, double longitude)
				throws IOException, JSONException {
			String geocodingURL = getGeocodingURL(context, syncone);
			JSONObject request = new JSONObject();
			// Coordinates are sent as "lat,lng", e.g. 45.5 and 9.2 give "45.5,9.2".
			request.put("latlng", latitude + "," + longitude);
			return Request.JSON.requestJSONObjectSync(geocodingURL, null, "POST", request.toString())
					.getJSONArray("geocoding");
		}

		private static String getGeocodingURL(Context context, Syncone syncone) {
			Map<String, String> params = new HashMap<>();
			// The URL carries the database name as "idu" and "f" set to "1" or "0" from the
			// database's free status and the white-label check.
			params.put("idu", syncone.getDatabase().name);
			params.put("f", syncone.getDatabase().isGratis() && !PurchaseUtils.isWhiteLabelNoBuy(context) ? "1" : "0");
			return new MasterWS(context, false, false, false).getURL("geocoding", params).toString();
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onDataViewClosed(DettaglioActivity.ClosedEvent event) {
			// Each handler checks the uid before acting, so events for other programs are ignored.
			if (event.dataViewUID.equals(uid)) {
				EventBus.getDefault().unregister(this);
				script.resume();
			}
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onGalleryItemClosed(CartPopupActivity.ClosedEvent event) {
			if (event.programUID.equals(uid)) {
				EventBus.getDefault().unregister(this);
				script.resume();
			}
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onLocationConfirmEvent(GeoLocationDialogFragment.LocationConfirmEvent event) {
			if (uid.equals(event.programUID)) {
				EventBus.getDefault().unregister(this);
				// The location becomes a 1-based list {latitude, longitude, accuracy}.
				Location location = event.getLocation();
				LuaTable table = LuaValue.listOf(new LuaValue[]{LuaValue.valueOf(location.getLatitude()),
						LuaValue.valueOf(location.getLongitude()), LuaValue.valueOf(location.getAccuracy())});
				script.resume(LuaValue.varargsOf(new LuaValue[]{table}));
			}
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onLocationCancelEvent(GeoLocationDialogFragment.LocationCancelEvent event) {
			if (uid.equals(event.programUID)) {
				EventBus.getDefault().unregister(this);
				// A cancelled dialog resumes with three zeros, the same default geolocation
				// returns otherwise.
				script.resume(LuaValue.listOf(new LuaValue[]{LuaValue.ZERO, LuaValue.ZERO, LuaValue.ZERO}));
			}
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onNiosHtmlPopupClosed(NiosHtmlPopupActivity.ClosedEvent event) {
			if (event.programUID.equals(uid)) {
				EventBus.getDefault().unregister(this);
				script.resume();
			}
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onNfcResult(NfcReaderActivity.ResultEvent event) {
			if (event.programUID.equals(uid)) {
				EventBus.getDefault().unregister(this);
				// The NFC results are converted to a Lua value before resuming.
				script.resume(ScriptLibraryUtils.getLuaValueFromNfcResults(event.results));
			}
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onSubTableSelection(CampoEditorSottotabellaActivity.SelectionEvent event) {
			if (event.programUID.equals(uid)) {
				EventBus.getDefault().unregister(this);
				// The selected values are handed back as a list of strings.
				script.resume(ScriptLibraryUtils.getLuaValueFromStringsList(event.selection));
			}
		}
    }

	// In-memory table whose columns and rows are built by the script
	public static class ReportTable extends LuaTable {
		/**
		 * Replaceable through setScript, so rows handed out later resume the new script.
		 */
		private Script script;
		public final List<SynconeCampo> fields = new ArrayList<>();
		/**
		 * Names of the visible columns only, in the order they were added.
		 */
		public final List<String> fieldsVisible = new ArrayList<>();
		public final Map<String, SynconeCampo> fieldsByName = new HashMap<>();
		/**
		 * Names of the columns created with a truthy sum flag.
		 */
		public final Set<String> fieldsWithSums = new HashSet<>();
		/**
		 * One map per row from column name to cell field.
		 */
		public final List<Map<String, SynconeCampo>> rows = new ArrayList<>();

		public ReportTable(Syncone syncone, Script script) {
			setScript(script);
			set("addtextcolumn", new VarArgFunction() {
				@Override
				public Varargs invoke(Varargs args) {
					// Text columns take name, label, width and visible; no sum flag applies.
					ReportTable.this.addField(0, args);
					return LuaValue.NIL;
				}
			});
			set("addnumbercolumn", new VarArgFunction() {
				@Override
				public Varargs invoke(Varargs args) {
					// Number and currency columns read decimals from the fifth argument and the
					// sum flag from the sixth.
					SynconeCampo campo = ReportTable.this.addField(10, args, args.arg(6));
					try {
						campo.setJsonParametri(campo.getJsonParametriOrEmpty().put("ND", args.arg(5).toint()));
					} catch (JSONException e) {}
					return LuaValue.NIL;
				}
			});
			set("addcurrencycolumn", new VarArgFunction() {
				@Override
				public Varargs invoke(Varargs args) {
					SynconeCampo campo = ReportTable.this.addField(5, args, args.arg(6));
					try {
						campo.setJsonParametri(campo.getJsonParametriOrEmpty().put("ND", args.arg(5).toint()));
					} catch (JSONException e) {}
					return LuaValue.NIL;
				}
			});
			set("addcheckcolumn", new VarArgFunction() {
				@Override
				public Varargs invoke(Varargs args) {
					ReportTable.this.addField(4, args);
					return LuaValue.NIL;
				}
			});
			set("adddatecolumn", new VarArgFunction() {
				@Override
				public Varargs invoke(Varargs args) {
					// Date, hour and date-hour columns all use type 18 and differ only in the
					// "dtype" style key.
					SynconeCampo campo = ReportTable.this.addField(18, args);
					try {
						campo.setJsonStile(campo.getJsonStileOrEmpty().put("dtype", "data"));
					} catch (JSONException e) {}
					return LuaValue.NIL;
				}
			});
			set("addhourcolumn", new VarArgFunction() {
				@Override
				public Varargs invoke(Varargs args) {
					SynconeCampo campo = ReportTable.this.addField(18, args);
					try {
						campo.setJsonStile(campo.getJsonStileOrEmpty().put("dtype", "ora"));
					} catch (JSONException e) {}
					return LuaValue.NIL;
				}
			});
			set("adddatehourcolumn", new VarArgFunction() {
				@Override
				public Varargs invoke(Varargs args) {
					SynconeCampo campo = ReportTable.this.addField(18, args);
					try {
						campo.setJsonStile(campo.getJsonStileOrEmpty().put("dtype", "dataora"));
					} catch (JSONException e) {}
					return LuaValue.NIL;
				}
			});
			set("adddatarow", new ZeroArgFunction() {
				@Override
				public LuaValue call() {
					// Each new row copies every current column with no value.
					Map<String, SynconeCampo> row = new HashMap<>();
					for (SynconeCampo campo : ReportTable.this.fields) {
						row.put(campo.getNomeCampo(), new SynconeCampo(campo, null, null, null));
					}
					ReportTable.this.rows.add(row);
					// The "_" table name makes save on these rows return false even though a
					// Syncone is present.
					return new DataRow(syncone, "_", row, ReportTable.this.script);
				}
			});
			set("getrows", new ZeroArgFunction() {
				@Override
				public LuaValue call() {
					int size = ReportTable.this.rows.size();
					LuaValue[] values = new LuaValue[size];
					for (int i = 0; i < size; i++) {
						// New wrappers over the same row maps each call, so edits stay in the
						// table.
						values[i] = new DataRow(syncone, "_", ReportTable.this.rows.get(i), ReportTable.this.script);
					}
					return LuaValue.listOf(values);
				}
			});
			set("countrows", new ZeroArgFunction() {
				@Override
				public LuaValue call() {
					return LuaValue.valueOf(ReportTable.this.rows.size());
				}
			});
			set("clearrows", new ZeroArgFunction() {
				@Override
				public LuaValue call() {
					ReportTable.this.rows.clear();
					return LuaValue.NIL;
				}
			});
			set("clearcolumns", new ZeroArgFunction() {
				@Override
				public LuaValue call() {
					// All four column collections are cleared together; rows keep their old cells.
					ReportTable.this.fields.clear();
					ReportTable.this.fieldsVisible.clear();
					ReportTable.this.fieldsByName.clear();
					ReportTable.this.fieldsWithSums.clear();
					return LuaValue.NIL;
				}
			});
		}

		public void setScript(Script script) {
			this.script = script;
		}

		/**
		 * Columns added this way never get a sum.
		 */
		private SynconeCampo addField(int type, Varargs args) {
			return addField(type, args, LuaValue.NIL);
		}

		// args: name, label, width (default 150), visible
		private SynconeCampo addField(int type, Varargs args, LuaValue withSum) {
			// Width defaults to 150 when the third argument is not a number.
			SynconeCampo campo = new SynconeCampo(args.arg(1).tojstring(), type, null, null, null);
			campo.setEtichetta(args.arg(2).tojstring());
			campo.setEtichettaColonna(campo.getEtichetta());
			campo.setLarghezzaColonna(args.arg(3).optint(150));
			campo.setVisualizzaColonna(ScriptLibraryUtils.isTruthy(args.arg(4)));
			campo.setPermessiVisualizzazione(campo.getVisualizzaColonna() ? Integer.MAX_VALUE : 0L);
			// Edit rights are granted only to type 4 and to types that display a number, e.g. a
			// text column of type 0 gets 0.
			campo.setPermessiEditazione(type != 4 && !SynconeCampo.isNumberDisplayed(type) ? 0L : Integer.MAX_VALUE);
			campo.setIndice(fields.size() + 1);
			campo.setIndiceColonna(campo.getIndice());
			fields.add(campo);
			// Hidden columns are still kept in fields and fieldsByName, only left out of
			// fieldsVisible.
			if (campo.getVisualizzaColonna()) {
				fieldsVisible.add(campo.getNomeCampo());
			}
			fieldsByName.put(campo.getNomeCampo(), campo);
			if (ScriptLibraryUtils.isTruthy(withSum)) {
				fieldsWithSums.add(campo.getNomeCampo());
			}
			return campo;
		}
	}

	// Parameter fields of a report, built by the script
	public static class ReportFilter extends LuaTable {
		private Script script;
		/**
		 * Owns the field lists; this table only fills and reads them.
		 */
		private final Implementation impl;

		public ReportFilter(Implementation impl, Syncone syncone, Script script) {
			this.impl = impl;
			setScript(script);
			set("getvalue", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue name) {
					// A type 20 field returns the selected record as a DataRow instead of a plain
					// value.
					SynconeCampo campo = impl.getFieldsByName().get(name.tojstring());
					if (campo != null && campo.getTipoCampo() == 20) {
						String tableName = campo.getJsonParametriOrEmpty().optString("ntab");
						// The selected record's gguid lives in the hidden "gguid_<name>" field
						// added by addsubtablerow.
						SynconeCampo guidField = impl.getFieldsByName().get("gguid_" + campo.getNomeCampo());
						if (guidField != null) {
							List<ContentValues> fieldRows = syncone.modelForTable("so_fields", null, null,
									"tablename = ? COLLATE NOCASE ", new String[]{tableName});
							String guid = Objects.requireNonNull(guidField).getObj().toString();
							// The record is loaded from the table in the field's "ntab"; a gguid
							// with no record gives nil.
							ContentValues values = syncone.modelForTable(tableName, guid);
							if (values != null) {
								Map<String, SynconeCampo> record = SynconeUtils.buildRecord(guid, fieldRows, values, impl);
								return new DataRow(syncone, tableName, record, ReportFilter.this.script);
							}
						}
						return LuaValue.NIL;
					}
					// Every other type returns its value through the shared helper.
					return ScriptLibraryUtils.getFieldValue(campo);
				}
			});
			set("setvalue", new TwoArgFunction() {
				@Override
				public LuaValue call(LuaValue name, LuaValue newValue) {
					// Looks the field up by exact name and converts the value through the shared
					// helper.
					return ScriptLibraryUtils.setFieldValue(impl.getFieldsByName().get(name.tojstring()),
							newValue, ReportFilter.this.script);
				}
			});
			set("addcategoryrow", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue label) {
					// Category rows are headers of type 11 with no name.
					ReportFilter.this.addField(11, null, label);
					return LuaValue.NIL;
				}
			});
			set("addtextrow", new TwoArgFunction() {
				@Override
				public LuaValue call(LuaValue name, LuaValue label) {
					ReportFilter.this.addField(0, name, label);
					return LuaValue.NIL;
				}
			});
			set("addnumberrow", new ThreeArgFunction() {
				@Override
				public LuaValue call(LuaValue name, LuaValue label, LuaValue decimals) {
					SynconeCampo campo = ReportFilter.this.addField(10, name, label);
					try {
						// Decimal places are stored as "ND" in the field's parameters.
						campo.setJsonParametri(campo.getJsonParametriOrEmpty().put("ND", decimals.toint()));
					} catch (JSONException e) {}
					return LuaValue.NIL;
				}
			});
			set("addintegerrow", new TwoArgFunction() {
				@Override
				public LuaValue call(LuaValue name, LuaValue label) {
					ReportFilter.this.addField(9, name, label);
					return LuaValue.NIL;
				}
			});
			set("addcheckrow", new TwoArgFunction() {
				@Override
				public LuaValue call(LuaValue name, LuaValue label) {
					ReportFilter.this.addField(4, name, label);
					return LuaValue.NIL;
				}
			});
			set("adddaterow", new TwoArgFunction() {
				@Override
				public LuaValue call(LuaValue name, LuaValue label) {
					SynconeCampo campo = ReportFilter.this.addField(18, name, label);
					try {
						campo.setJsonStile(campo.getJsonStileOrEmpty().put("dtype", "data"));
					} catch (JSONException e) {}
					return LuaValue.NIL;
				}
			});
			set("addlistrow", new ThreeArgFunction() {
				@Override
				public LuaValue call(LuaValue name, LuaValue label, LuaValue choices) {
					SynconeCampo campo = ReportFilter.this.addField(1092, name, label);
					try {
						JSONArray array = new JSONArray();
						int i = 0;
						// Lua lists are 1-based
						while (i < choices.length()) {
							i++;
							LuaValue choice = choices.get(i);
							if (!choice.isnil()) {
								array.put(choice.tojstring());
							}
						}
						campo.setJsonParametri(campo.getJsonParametriOrEmpty().put("choices", array));
					} catch (JSONException e) {}
					return LuaValue.NIL;
				}
			});
			set("addsubtablerow", new VarArgFunction() {
				@Override
				public Varargs invoke(Varargs args) {
					String tableName = args.tojstring(3);
					String condition = args.tojstring(4);
					SynconeCampo campo = ReportFilter.this.addField(20, args.arg(1), args.arg(2));
					try {
						// The field starts with an empty ABBI list, the linked table and
						// condition, and a subtab template.
						campo.setJsonParametri(campo.getJsonParametriOrEmpty().put("ABBI", new JSONArray())
								.put("ntab", tableName).put("cond", condition).put("TXT", 0).put("NODUP", 0)
								.put("subtab",
								new JSONArray("[{ \"ABBI\": [], \"ntab\": \"\", \"cond\": \"\", \"NODUP\": 0 }]")));
					} catch (JSONException e) {}
					// Hidden field holding the guid of the selected record
					String guidFieldName = "gguid_" + campo.getNomeCampo();
					// The hidden gguid field goes only into fieldsByName, so it is not shown but
					// getvalue can find it.
					impl.getFieldsByName().put(guidFieldName, new SynconeCampo(guidFieldName, 0, "", impl, null));
					ContentValues first = Syncone.getFirst(syncone.modelForTable("so_tables",
							new String[]{"gguid", "param"}, null, "tablename = ? COLLATE NOCASE", new String[]{tableName}));
					if (first != null) {
						try {
							JSONObject tableParams = new JSONObject(first.getAsString("param"));
							// If the linked table's param has a list_layout title, one pairing is
							// added from that title to "[name]", e.g. field "cust" gives TO
							// "[cust]".
							campo.getJsonParametriOrEmpty().getJSONArray("ABBI")
									.put(new JSONObject()
									.put("FROM", tableParams.getJSONObject("list_layout").optString("title"))
									.put("TO", "[" + campo.getNomeCampo() + "]"));
						} catch (JSONException e) {}
					}
					return LuaValue.NIL;
				}
			});
			set("clear", new ZeroArgFunction() {
				@Override
				public LuaValue call() {
					// Empties all three lists, hidden gguid fields included.
					impl.getFields().clear();
					impl.getFieldsEditable().clear();
					impl.getFieldsByName().clear();
					return LuaValue.NIL;
				}
			});
		}

		public void setScript(Script script) {
			this.script = script;
		}

		/**
		 * A null label becomes ""; type 11 builds a header, and every other type becomes an
		 * editable parameter field.
		 */
		private SynconeCampo addField(int type, LuaValue name, LuaValue label) {
			String labelText;
			if (label == null) {
				labelText = "";
			} else {
				labelText = label.tojstring();
			}
			SynconeCampo campo;
			if (type == 11) {
				campo = ReportUtils.buildParameterFieldHeader(labelText, impl);
			} else {
				// Dates default to today, checks to unchecked
				Long dateDefault = type == 18 ? Long.valueOf(SynconeUtils.getTidFromDate(new Date())) : null;
				// Dates start at today's TID, checks at 0, and other types with no default.
				Long defaultValue = type == 4 ? Long.valueOf(0L) : dateDefault;
				campo = ReportUtils.buildParameterField(name != null ? name.tojstring() : "", labelText, type, 1, defaultValue, impl);
				impl.getFieldsEditable().add(campo);
			}
			// Headers and editable fields alike are listed and indexed by name.
			impl.getFields().add(campo);
			impl.getFieldsByName().put(campo.getNomeCampo(), campo);
			return campo;
		}

		public interface Implementation extends SynconeCampo.Owner {
			List<SynconeCampo> getFields();

			Map<String, SynconeCampo> getFieldsByName();

			List<SynconeCampo> getFieldsEditable();
		}
	}

    /**
     * Lua view of an additional table inside a data view; changes are applied on the UI thread
     * while the script waits, so they are in effect when the script continues.
     */
    public static class TableView extends LuaTable {
        public interface Implementation {
            boolean isRowsAddEnabled();

            void setRowsAddEnabled(boolean rowsAddEnabled);

            boolean isRowsRemoveEnabled();

            void setRowsRemoveEnabled(boolean rowsRemoveEnabled);

            boolean isRowsMoveEnabled();

            void setRowsMoveEnabled(boolean rowsMoveEnabled);

            /**
             * Must be called on the UI thread!
             */
            void setFieldEnabled(String fieldName, boolean enabled);

            void setTableIsEditable(boolean isEditable);

            /**
             * Must be called on the UI thread!
             */
            void refresh();

            List<Map<String, SynconeCampo>> getRows();

            /**
             * @return The index of the newly added row as specified by {@link #getRows()}.
             */
            int rowAdd();

            void rowRemove(int index);

            Map<String, ContentValues> getFieldsByName();

            Syncone getSyncone();

            String getTableName();

            DataView.Implementation getDataViewImplementation();

            Context getContext();

            Activity getActivity();
        }

        /**
         * Captured once at construction; readmultiphoto reads it through getTableName.
         */
        private final String tableName;

        public String getTableName() {
            // make tableName available to other classes as well
            return tableName;
        }

        public TableView(Implementation impl, Script script) {
            tableName = impl.getTableName();
            // The three toggles read the current state directly and change it on the UI thread
            // with a yield.
            setmetatable(new ScriptLibraryUtils.PropertiesMetatable() {
                {
                    set("enableadd", new ScriptLibraryUtils.PropertiesMetatable.Property() {
                        @Override
                        LuaValue get() {
                            return LuaValue.valueOf(impl.isRowsAddEnabled());
                        }

                        @Override
                        void set(LuaValue value) {
                            // The script resumes only after the toggle has been applied.
                            script.runOnUiThread(() -> {
                                impl.setRowsAddEnabled(ScriptLibraryUtils.isTruthy(value));
                                script.resume();
                            });
                            script.yield();
                        }
                    });
                    set("enableremove", new ScriptLibraryUtils.PropertiesMetatable.Property() {
                        @Override
                        LuaValue get() {
                            return LuaValue.valueOf(impl.isRowsRemoveEnabled());
                        }

                        @Override
                        void set(LuaValue value) {
                            script.runOnUiThread(() -> {
                                impl.setRowsRemoveEnabled(ScriptLibraryUtils.isTruthy(value));
                                script.resume();
                            });
                            script.yield();
                        }
                    });
                    set("enableorder", new ScriptLibraryUtils.PropertiesMetatable.Property() {
                        @Override
                        LuaValue get() {
                            return LuaValue.valueOf(impl.isRowsMoveEnabled());
                        }

                        @Override
                        void set(LuaValue value) {
                            script.runOnUiThread(() -> {
                                impl.setRowsMoveEnabled(ScriptLibraryUtils.isTruthy(value));
                                script.resume();
                            });
                            script.yield();
                        }
                    });
                }
            });
            set("enablevalue", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue name, LuaValue value) {
                    // Enables or disables one field on the UI thread; the script waits until it is
                    // done.
                    script.runOnUiThread(() -> {
                        impl.setFieldEnabled(name.tojstring(), ScriptLibraryUtils.isTruthy(value));
                        script.resume();
                    });
                    script.yield();
                    return NIL;
                }
            });
            set("update", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Redraws the table on the UI thread before the script continues.
                    script.runOnUiThread(() -> {
                        impl.refresh();
                        script.resume();
                    });
                    script.yield();
                    return NIL;
                }
            });
            set("countrows", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return LuaInteger.valueOf(impl.getRows().size());
                }
            });
            set("getrows", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Wraps each row map in a new DataRow named after this table.
                    List<Map<String, SynconeCampo>> rows = impl.getRows();
                    LuaValue[] rowsParam = new LuaValue[rows.size()];
                    for (int i = 0; i < rowsParam.length; i++) {
                        rowsParam[i] = new DataRow(impl.getSyncone(), impl.getTableName(), rows.get(i), script);
                    }
                    return listOf(rowsParam);
                }
            });
            set("adddatarow", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // The row is added on the UI thread, and its index is passed back through
                    // resume.
                    script.runOnUiThread(() -> {
                        script.resume(varargsOf(new LuaValue[]{valueOf(impl.rowAdd())}));
                    });
                    // The index read here picks the new row out of getRows.
                    int index = script.yield().toint(1);
                    return new DataRow(impl.getSyncone(), impl.getTableName(), impl.getRows().get(index), script);
                }
            });
            set("deletedatarow", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue row) {
                    // Only a DataRow whose map is found in this table's rows is removed; it is
                    // located with indexOf, which compares using equals.
                    if (row instanceof DataRow) {
                        int rowIndex = impl.getRows().indexOf(((DataRow) row).row);
                        if (rowIndex != -1) {
                            // Removal and refresh both happen on the UI thread before the script
                            // resumes, and true is returned.
                            script.runOnUiThread(() -> {
                                impl.rowRemove(rowIndex);
                                impl.refresh();
                                script.resume();
                            });
                            script.yield();
                            return valueOf(true);
                        }
                    }
                    return valueOf(false);
                }
            });
            set("tablename", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return valueOf(impl.getTableName());
                }
            });
            set("dataview", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Gives the data view hosting this table, or nil when none is available.
                    DataView.Implementation dataViewImplementation = impl.getDataViewImplementation();
                    if (dataViewImplementation != null) {
                        return new DataView(new WeakReference<>(impl.getActivity()), dataViewImplementation, script);
                    }
                    return NIL;
                }
            });
            set("showwarning", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    // The message uses the table's context; showerror below calls the same helper.
                    return ScriptLibraryUtils.showMessage(new WeakReference<>(impl.getContext()), script, arg);
                }
            });
            set("showconfirm", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    return ScriptLibraryUtils.showConfirm(new WeakReference<>(impl.getActivity()), script, arg);
                }
            });
            set("showerror", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    return ScriptLibraryUtils.showMessage(new WeakReference<>(impl.getContext()), script, arg);
                }
            });
        }
    }

    /**
     * Lua table representing the data view that contains a script (this class is instantiated
     * inside scripts). The interface {@link Implementation} instead refers to the data view
     * implementation facilities used by this object.
     */
    public static class DataView extends LuaTable {

        /**
         * The data view facilities used by this object.
         */
        public interface Implementation extends Operazionale.DataSource {
            boolean isNew();
            boolean hasChanges();
            void save(FragmentSaveableWithChanges.SaveCallback callback);
            boolean isSaveEnabled();
            void setSaveEnabled(boolean isSaveEnabled);
            void setActionsEnabled(boolean isActionsEnabled);
            boolean isActionsEnabled();
            void hideUtaButton();
            void hideTabs(boolean hide);
            void hideRipartitori();
            List<SynconeCampo> getFieldsVisible();
            List<SynconeCampo> getFieldsVisibleAndEditable();
            void refreshField(String fieldName);
            void hideAdditionalTable(String tableName, boolean hide);
            void hideAdditionalTableToolbar(String tableName, boolean hide);
            TableView.Implementation getAdditionalTable(String tableName);
            List<String> getAdditionalTablesNames();
            void setFieldBackgroundColor(String fieldName, int color);
            void setFieldForegroundColor(String fieldName, int color);
            void setFieldLabel(String fieldName, String label);
            void setSaveLabel(String label);
            Syncone getSyncone();
            void saveChangesInPrintManager(PrintManager mPrintManager) throws Exception;
            List<String> getPrintEmailsTo();
            ProgressOverlayUtil getProgressOverlay();
            FragmentManager getOwnFragmentManager();
            String getRecordTitle();
            String getTableName();
            void switchDettaglio(String targetTableName, String targetGguid);
            void pickMultipleImagesForScript(String tableName, String tag, Script script);
            void pickImageForScript(String fieldName, Script script);
            SynconeCampo getFieldByName(String fieldName);
            String getGguid();
        }

        /**
         * Declared for image picking; none of the code in this class assigns it.
         */
        private EasyImage imagePicker = null;
        /**
         * Kept for onBarcode, which resumes this script.
         */
        private final Script script;

        public DataView(WeakReference<Activity> activityRef, Implementation impl, Script script) {
            this.script = script;
            // A separate weak reference to the same activity, used for dialogs and the barcode
            // screen.
            final WeakReference<Activity> contextRef = new WeakReference<>(activityRef.get());
            // The save and action toggles are applied on the UI thread while the script waits.
            setmetatable(new ScriptLibraryUtils.PropertiesMetatable() {{
                set("saveenable", new Property() {
                    @Override
                    LuaValue get() {
                        return LuaValue.valueOf(impl.isSaveEnabled());
                    }

                    @Override
                    void set(LuaValue value) {
                        script.runOnUiThread(() -> {
                            impl.setSaveEnabled(ScriptLibraryUtils.isTruthy(value));
                            script.resume();
                        });
                        script.yield();
                    }
                });
                set("actionenable", new Property() {
                    @Override
                    LuaValue get() {
                        return LuaValue.valueOf(impl.isActionsEnabled());
                    }

                    @Override
                    void set(LuaValue value) {
                        script.runOnUiThread(() -> {
                            impl.setActionsEnabled(ScriptLibraryUtils.isTruthy(value));
                            script.resume();
                        });
                        script.yield();
                    }
                });
            }});
            set("gguid", valueOf(impl.getGguid()));
            set("getvalue", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue campo) {
                    // The field is found by name through the host; the shared helper converts its
                    // value.
                    final SynconeCampo field = impl.getFieldByName(campo.tojstring());
                    return ScriptLibraryUtils.getFieldValue(field);
                }
            });
            set("setvalue", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue fieldName, LuaValue newValue) {
                    SynconeCampo field = impl.getFieldByName(fieldName.tojstring());
                    return ScriptLibraryUtils.setFieldValue(field, newValue, script);
                }
            });
            set("enablevalue", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue campo, LuaValue valore) {
                    // A truthy value adds the first visible field matching the name, ignoring
                    // case, to the editable list without checking whether it is already there.
                    if (ScriptLibraryUtils.isTruthy(valore)) {
                        for (SynconeCampo s : impl.getFieldsVisible()) {
                            if (StringUtils.equalsIgnoreCase(s.getNomeCampo(), campo.tojstring())) {
                                impl.getFieldsVisibleAndEditable().add(s);
                                // Only type 33 fields are redrawn on the UI thread here; the
                                // script does not wait for it.
                                if (s.getTipoCampo() == 33) {
                                    script.runOnUiThread(() -> {
                                        impl.refreshField(s.getNomeCampo());
                                    });
                                }
                                break;
                            }
                        }
                    } else {
                        for (SynconeCampo s : impl.getFieldsVisibleAndEditable()) {
                            if (StringUtils.equalsIgnoreCase(s.getNomeCampo(), campo.tojstring())) {
                                // The loop stops right after the removal so the list is not
                                // iterated further once changed.
                                impl.getFieldsVisibleAndEditable().remove(s);
                                if (s.getTipoCampo() == 33) {
                                    script.runOnUiThread(() -> {
                                        impl.refreshField(s.getNomeCampo());
                                    });
                                }
                                break;
                            }
                        }
                    }
                    return NIL;
                }
            });
            set("disableediting", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Everything runs on the UI thread: the editable list is cleared, type 33
                    // fields are redrawn, and each additional table loses editing and every field.
                    script.runOnUiThread(() -> {
                        impl.getFieldsVisibleAndEditable().clear();
                        for (SynconeCampo s : impl.getFieldsVisible()) {
                            if (s.getTipoCampo() == 33) {
                                impl.refreshField(s.getNomeCampo());
                            }
                        }
                        for (String tableName : impl.getAdditionalTablesNames()) {
                            TableView.Implementation tableImpl = impl.getAdditionalTable(tableName);
                            if (tableImpl != null) {
                                tableImpl.setTableIsEditable(false);
                                for (String fieldName : tableImpl.getFieldsByName().keySet()) {
                                    tableImpl.setFieldEnabled(fieldName, false);
                                }
                            }
                        }
                        script.resume();
                    });
                    // The script waits until all of it is done.
                    script.yield();
                    return NIL;
                }
            });
            set("listatable", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // The names of the additional tables as a 1-based list.
                    List<String> tables = impl.getAdditionalTablesNames();
                    int size = tables.size();
                    LuaValue[] names = new LuaValue[size];
                    for (int i = 0; i < size; i++) {
                        names[i] = valueOf(tables.get(i));
                    }
                    return listOf(names);
                }
            });
            set("getatable", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue nomeDettaglio) {
                    // nil for a name the host does not know.
                    TableView.Implementation dettaglio = impl.getAdditionalTable(nomeDettaglio.tojstring());
                    if (dettaglio != null) {
                        return new TableView(dettaglio, script);
                    }
                    return NIL;
                }
            });
            set("save", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    script.runOnUiThread(() -> {
                        // The save callback resumes the script, which therefore waits until saving
                        // finishes.
                        impl.save(script::resume);
                    });
                    script.yield();
                    return NIL;
                }
            });
            set("showwarning", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue text) {
                    // showwarning and showerror return whatever showMessage returns for the text.
                    return ScriptLibraryUtils.showMessage(contextRef, script, text);
                }
            });
            set("showconfirm", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue text) {
                    return ScriptLibraryUtils.showConfirm(contextRef, script, text);
                }
            });
            set("showerror", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue text) {
                    return ScriptLibraryUtils.showMessage(contextRef, script, text);
                }
            });
            set("update", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // do nothing
                    return NIL;
                }
            });
            set("tablename", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return valueOf(impl.getTableName());
                }
            });
            set("modatt", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // True while the record has unsaved changes.
                    return valueOf(impl.hasChanges());
                }
            });
            set("isnew", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return valueOf(impl.isNew());
                }
            });
            set("createdocument", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue titolo) {
                    // The record itself serves as the template's data source.
                    final PrintDocument printDocument = new PrintDocument(activityRef, impl.getSyncone(), titolo.tojstring(), impl, impl.getProgressOverlay(), impl.getOwnFragmentManager(), script);
                    PrintManager mPrintManager = printDocument.getPrintManager();
                    mPrintManager.setDocumentTitle(impl.getRecordTitle());
                    // Record nuovo o modificato: le modifiche vanno salvate nel database temporaneo di stampa
                    if (impl.isNew() || impl.hasChanges()) {
                        mPrintManager.initTemporaryDatabase();
                        try {
                            impl.saveChangesInPrintManager(mPrintManager);
                        } catch (Exception e) {
                            throw new LuaError(e);
                        }
                    }
                    // Addresses from the record are passed on to the print screen.
                    printDocument.addEmailsTo(impl.getPrintEmailsTo());
                    printDocument.compileHtml();
                    return printDocument;
                }
            });
            set("newnotification", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Unlike Program's version, the notification is linked to this record's table
                    // and gguid.
                    return new Notification(impl.getSyncone(), impl.getTableName(), impl.getGguid(), script);
                }
            });
            set("readbarcode", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    Context context = contextRef.get();
                    if (context != null) {
                        script.runOnUiThread(() -> {
                            // Registra per gli scan del barcode
                            EventBus.getDefault().register(DataView.this);
                            Intent intent = new Intent(context, ScriptBarcodeScannerActivity.class);
                            context.startActivity(intent);
                        });
                        // The script waits for the scanned text; with no context "" is returned
                        // without scanning.
                        return script.yield().arg(1);
                    }
                    return valueOf("");
                }
            });
            set("readphoto", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue field) {
                    script.runOnUiThread(() -> {
                        // The script is handed to the image picker, and it stays suspended until
                        // something resumes it.
                        impl.pickImageForScript(field.tojstring(), script);
                    });
                    script.yield();
                    return NIL;
                }
            });
            set("readmultiphoto", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue tableName, LuaValue tag) {
                    // The first argument must be a TableView; anything else returns nil without
                    // waiting.
                    if (tableName instanceof TableView) {
                        script.runOnUiThread(() -> {
                            impl.pickMultipleImagesForScript(((TableView) tableName).getTableName(), tag.tojstring(), script);
                        });
                        script.yield();
                    }
                    return NIL;
                }
            });
            set("backcolorvalue", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue fieldName, LuaValue argb) {
                    // Posted to the UI thread without a yield, so the colour may be applied after
                    // the script's next statements; the label, caption and hide calls below work
                    // the same way.
                    script.runOnUiThread(() -> {
                        impl.setFieldBackgroundColor(fieldName.tojstring(), argb.toint());
                    });
                    return NIL;
                }
            });
            set("forecolorvalue", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue fieldName, LuaValue argb) {
                    script.runOnUiThread(() -> {
                        impl.setFieldForegroundColor(fieldName.tojstring(), argb.toint());
                    });
                    return NIL;
                }
            });
            set("captionvalue", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue fieldName, LuaValue label) {
                    script.runOnUiThread(() -> {
                        impl.setFieldLabel(fieldName.tojstring(), label.tojstring());
                    });
                    return NIL;
                }
            });
            set("captionsave", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue label) {
                    script.runOnUiThread(() -> {
                        impl.setSaveLabel(label.tojstring());
                    });
                    return NIL;
                }
            });
            set("hideuserselector", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    script.runOnUiThread(() -> {
                        impl.hideUtaButton();
                    });
                    return NIL;
                }
            });
            set("hideallocator", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    script.runOnUiThread(() -> {
                        impl.hideRipartitori();
                    });
                    return NIL;
                }
            });
            set("hidetabs", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue hide) {
                    script.runOnUiThread(() -> {
                        impl.hideTabs(ScriptLibraryUtils.isTruthy(hide));
                    });
                    return NIL;
                }
            });
            set("hideatable", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue tableName, LuaValue hide) {
                    script.runOnUiThread(() -> {
                        impl.hideAdditionalTable(tableName.tojstring(), ScriptLibraryUtils.isTruthy(hide));
                    });
                    return NIL;
                }
            });
            set("hidebuttonsatable", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue tableName) {
                    script.runOnUiThread(() -> {
                        // Always hides; there is no argument to show the toolbar again.
                        impl.hideAdditionalTableToolbar(tableName.tojstring(), true);
                    });
                    return NIL;
                }
            });
            set("switchdataview", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue targetTableName, LuaValue targetGguid) {
                    script.runOnUiThread(() -> {
                        // Switches the screen to another record; the script is not suspended.
                        impl.switchDettaglio(targetTableName.tojstring(), targetGguid.tojstring());
                    });
                    return NIL;
                }
            });
        }

        /**
         * Accepts any BarcodeEvent, since no uid is checked; it unregisters first and resumes with
         * the barcode text.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onBarcode(ScriptBarcodeScannerActivity.BarcodeEvent event) {
            // Deregistra e restituisci il valore del barcode
            EventBus.getDefault().unregister(this);
            script.resume(LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf(event.barcode)}));
        }
    }

    /**
     * Tabella per accedere alle righe di dati di una tabella. Permette inoltre
     * di aggiungere/eliminare righe: adddatarow(), deletedatarow(row).
     */
    public static class DataTable extends LuaTable {
        /**
         * Works on the list passed in, so rows added or removed here change the caller's list too.
         */
        public DataTable(Syncone syncone, String tableName, List<Map<String, SynconeCampo>> rows, Script script) {
            set("countrows", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return valueOf(rows.size());
                }
            });
            set("getrows", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    int size = rows.size();
                    LuaValue[] rowsTables = new LuaValue[size];
                    for (int i = 0; i < size; i++) {
                        rowsTables[i] = new DataRow(syncone, tableName, rows.get(i), script);
                    }
                    return listOf(rowsTables);
                }
            });
            set("adddatarow", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Recupera la struttura dei dati sulla base della tabella
                    List<ContentValues> fieldsData = syncone.modelForTable("so_fields", null, null, "tablename = ? COLLATE NOCASE ", new String[]{tableName});
                    // Costruisce la nuova riga con un gguid casuale
                    Map<String, SynconeCampo> newrow = SynconeUtils.buildRecord(SynconeUtils.randomGguid(), fieldsData, new HashMap<>(), null, false, null);
                    rows.add(newrow);
                    return new DataRow(syncone, tableName, newrow, script);
                }
            });
            set("deletedatarow", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue dataRow) {
                    if (dataRow instanceof DataRow) {
                        // Removes the row's map from the list and returns whether it was there.
                        return valueOf(rows.remove(((DataRow) dataRow).row));
                    }
                    return valueOf(false);
                }
            });
        }
    }

    /**
     * Tabella per accedere ad una riga di dati. Per esempio, in script: row.save().
     */
    public static class DataRow extends LuaTable {

        /**
         * Shared with the owner, not copied, so edits here show up in the form, report or table
         * that holds the map.
         */
        private Map<String, SynconeCampo> row;

        public DataRow(Syncone syncone, String tableName, Map<String, SynconeCampo> row, Script script) {
            this.row = row;
            // The gguid entry is fixed at creation from the row's gguid field, or "" when the row
            // has none.
            SynconeCampo gguidField = row.get("gguid");
            set("gguid", valueOf(gguidField != null ? gguidField.getObj().toString() : ""));
            set("tablename", valueOf(tableName));
            set("getvalue", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue name) {
                    // Delegates to the shared helper with whatever the lookup returns, including
                    // null for an unknown name.
                    SynconeCampo field = row.get(name.tojstring());
                    return ScriptLibraryUtils.getFieldValue(field);
                }
            });
            set("setvalue", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue name, LuaValue value) {
                    SynconeCampo field = row.get(name.tojstring());
                    // The new value is converted and stored in the shared field, so the owner of
                    // the map sees it.
                    return ScriptLibraryUtils.setFieldValue(field, value, script);
                }
            });
            set("save", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Rows built without a Syncone cannot be saved and return false.
                    if (syncone != null) {
                        ContentValues data = SynconeUtils.recordToContentValues(row.values());
                        // The target table is read from the table's own "tablename" entry at save
                        // time, so reassigning it in the script changes where the row is written.
                        String currentTableName = DataRow.this.get("tablename").tojstring();
                        // The placeholder "_" used by forms, reports and unnamed queries is
                        // refused with false.
                        if (StringUtils.equals(currentTableName, "_")) {
                            return valueOf(false);
                        }
                        // Writes the row as one record and, on success, flags an automatic sync.
                        boolean done = syncone.updateRecords(currentTableName, Collections.singletonList(data));
                        if (done) {
                            syncone.flagAutoSync();
                        }
                        return valueOf(done);
                    } else {
                        return valueOf(false);
                    }
                }
            });
        }
    }
}
