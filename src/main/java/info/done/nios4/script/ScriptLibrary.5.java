package info.done.nios4.script;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeFileManager;
import info.done.syncone.SynconeTranslations;
import info.done.syncone.SynconeUtils;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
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

import timber.log.Timber;

public final class ScriptLibrary {

	/**
	 * A Lua table that a script fills with fields and then shows as a form activity. Fields keep
	 * their insertion order, and uid links this instance to the activity and its dismissal event.
	 */
	public static class DataForm extends LuaTable {

		private final ListOrderedMap<String,SynconeCampo> fields = new ListOrderedMap<>();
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
					// An unknown field name passes null to the helper.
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
					final SynconeCampo field = createField(18, label, fieldName);
					field.setJsonStile("{\"CTE\": -12490271, \"dtype\": \"data\"}");
					Date date;
					// A non-nil value is taken as seconds. The int is widened to long before the
					// multiply, so 86400 becomes 86,400,000 ms without int overflow. Nil means
					// now.
					if (value.isnil())
						date = new Date();
					else
						date = new Date(1000 * (long) value.toint());
					field.setObj(SynconeUtils.getTidFromDate(date));
					return NIL;
				}
			});

			set("addfieldtext", new ThreeArgFunction() {
				@Override
				public LuaValue call(LuaValue fieldName, LuaValue label, LuaValue value) {
					SynconeCampo field = createField(0, label, fieldName);
					field.setObj(value.isnil() ? null : value.tojstring());
					return NIL;
				}
			});

			set("addfieldlist", new VarArgFunction() {
				@Override
				public Varargs invoke(Varargs args) {
					SynconeCampo field = createField(1092, args.arg(2), args.arg(1));
					try {
						JSONObject j = new JSONObject();
						JSONArray a = new JSONArray();
						// Choices are read from a 1-based Lua array table in argument 3. If that
						// argument is not a table, checktable throws, the catch swallows it, and
						// the field is left with no choices.
						for (int i = 1; i <= args.checktable(3).length(); i++)
							a.put(args.checktable(3).get(i).tojstring());
						j.putOpt("choices", a);
						field.setJsonParametri(j);
					} catch (Exception e) {
					}
					field.setObj(args.isnil(4) ? null : args.tojstring(4));
					return NIL;
				}
			});

			set("addfieldinteger", new ThreeArgFunction() {
				@Override
				public LuaValue call(LuaValue fieldName, LuaValue label, LuaValue value) {
					SynconeCampo field = createField(9, label, fieldName);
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
						// Registration comes before the sticky post and the activity start, so a
						// DismissEvent can never arrive before this form is subscribed. The sticky
						// post lets the activity pick up this form by its uid after it starts.
						script.runOnUiThread(() -> {
							EventBus.getDefault().register(DataForm.this);
							EventBus.getDefault().postSticky(DataForm.this);
							context.startActivity(new Intent(context, ScriptDataFormActivity.class)
									.putExtra("dataFormUID", uid));
						});
						// Suspends the script until onDismiss calls resume, so show() returns only
						// after the form is closed. If the context has been collected, nothing is
						// shown and the script carries on without waiting.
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
			// Every shown form that is still open is subscribed, so the uid check keeps one
			// dismissal from resuming the script for another form.
			if (dismissEvent.dataFormUID.equals(uid)) {
				EventBus.getDefault().unregister(this);
				set("closewithx", LuaBoolean.valueOf(dismissEvent.closeWithX));
				script.resume();
			}
		}

		/**
		 * Every field is created with the same view and edit permission value and a default style.
		 * Callers may then override the style.
		 */
		private SynconeCampo createField(int tipo, LuaValue label, LuaValue fieldName) {
			SynconeCampo field = new SynconeCampo(fieldName.tojstring(), tipo, null, null, null);
			field.setEtichetta(label.tojstring());
			field.setPermessiVisualizzazione(0x7fffffffL);
			field.setPermessiEditazione(0x7fffffffL);
			// Indexes are 1-based in insertion order: the first field gets 1, the third gets 3.
			field.setIndice(fields.size() + 1);
			field.setJsonStile("{\"CTE\": -12490271}");
			// A repeated name replaces the earlier field but keeps its original place in the
			// ListOrderedMap. Its index is still size() + 1 from the line above.
			fields.put(field.getNomeCampo(), field);
			return field;
		}

	}

	public static class Errorn extends LuaTable {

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
					// Nil is logged as "(nil)" so that it is not confused with an empty string.
					Timber.i(arg.isnil() ? "(nil)" : arg.tojstring());
					return NIL;
				}
			});

			set("clear", new ZeroArgFunction() {
				@Override
				public LuaValue call() {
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
					return LuaString.valueOf("folder");
				}
			});

			set("createdate", new VarArgFunction() {
				@Override
				public Varargs invoke(Varargs args) {
					final Calendar calendar = Calendar.getInstance();
					// Script months run 1 to 12, while Calendar months start at 0, so month 1
					// becomes Calendar.JANUARY.
					calendar.set(args.toint(1), args.toint(2) - 1, args.toint(3), args.toint(4),
							args.toint(5), args.toint(6));
					// Calendar.getInstance() carries the current milliseconds. Clearing them makes
					// equal arguments always give the same timestamp.
					calendar.set(Calendar.MILLISECOND, 0);
					return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(calendar.getTime()));
				}
			});

			set("dateadddays", new TwoArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid, LuaValue days) {
					final long t = ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid.tolong()).getTime();
					// Each day counts as exactly 86,400,000 ms, and fractions are allowed: 1.5
					// days adds 129,600,000 ms.
					final double delta = days.todouble() * 24 * 3600 * 1000;
					return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(new Date((long) Math.floor(t + delta))));
				}
			});

			set("dateaddmonths", new TwoArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid, LuaValue months) {
					final Calendar calendar = Calendar.getInstance();
					calendar.setTime(ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid.tolong()));
					// Calendar.add clamps the day to the end of the target month, so the 31st plus
					// one month lands on the last day of a shorter month.
					calendar.add(Calendar.MONTH, months.toint());
					return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(calendar.getTime()));
				}
			});

			set("dateaddyears", new TwoArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid, LuaValue years) {
					final Calendar calendar = Calendar.getInstance();
					calendar.setTime(ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid.tolong()));
					calendar.add(Calendar.YEAR, years.toint());
					return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(calendar.getTime()));
				}
			});

			set("dateaddhours", new TwoArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid, LuaValue hours) {
					final long t = ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid.tolong()).getTime();
					final double delta = hours.todouble() * 3600 * 1000;
					return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(new Date((long) Math.floor(t + delta))));
				}
			});

			set("dateaddminutes", new TwoArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid, LuaValue minutes) {
					final long t = ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid.tolong()).getTime();
					final double delta = minutes.todouble() * 60 * 1000;
					return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(new Date((long) Math.floor(t + delta))));
				}
			});

			set("dateaddseconds", new TwoArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid, LuaValue seconds) {
					final long t = ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid.tolong()).getTime();
					final double delta = seconds.todouble() * 1000;
					return LuaValue.valueOf(ScriptLibraryUtils.getTimestampFromDate(new Date((long) Math.floor(t + delta))));
				}
			});

			set("datediffminutes", new TwoArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid1, LuaValue dateOrTid2) {
					final long t1 = ScriptLibraryUtils.getTimestampFromDate(ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid1.tolong()));
					final long t2 = ScriptLibraryUtils.getTimestampFromDate(ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid2.tolong()));
					// Returns a fractional result that is positive when the second date is later.
					// A difference of 90 gives 1.5.
					return LuaValue.valueOf((double) (t2 - t1) / 60);
				}
			});

			set("datedayofweek", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid) {
					final Calendar calendar = Calendar.getInstance();
					calendar.setTime(ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid.tolong()));
					// Calendar numbers SUNDAY through SATURDAY as 1 through 7. This maps them to 0
					// through 6, so Sunday is 0.
					return LuaValue.valueOf((calendar.get(Calendar.DAY_OF_WEEK) - 1) % 7);
				}
			});

			set("datetostring", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid) {
					final DateFormat format = SynconeCampoView.dateAndTimeFormatForMode(
							SynconeCampoView.CampoMode.SHORT, true, false);
					return LuaValue.valueOf(format.format(ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid.tolong())));
				}
			});

			set("formatdate", new TwoArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid, LuaValue format) {
					final DateFormat dateFormat = new SimpleDateFormat(format.tojstring(), Locale.getDefault());
					return LuaValue.valueOf(dateFormat.format(ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid.tolong())));
				}
			});

			set("formatnum", new TwoArgFunction() {
				@Override
				public LuaValue call(LuaValue value, LuaValue precision) {
					final NumberFormat numberFormat = NumberFormat.getNumberInstance();
					numberFormat.setMaximumFractionDigits(precision.toint());
					numberFormat.setMinimumFractionDigits(precision.toint());
					numberFormat.setGroupingUsed(false);
					// With grouping off, the only comma the locale can produce is the decimal
					// separator. Replacing it keeps a dot in every locale: 3.14159 at precision 2
					// gives "3.14".
					return LuaString.valueOf(numberFormat.format(value.todouble()).replace(',', '.'));
				}
			});

			set("isnumeric", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue value) {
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
						// URLEncoder uses form encoding, so spaces become '+' rather than %20.
						return LuaValue.valueOf(URLEncoder.encode(value.tojstring(), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						return NIL;
					}
				}
			});

			set("escapehtml", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue value) {
					// Escaping runs first, so the inserted <br/> tags are not escaped themselves.
					return LuaValue.valueOf(StringEscapeUtils.escapeHtml4(value.tojstring()).replace("\n","<br/>"));
				}
			});

			set("stringtrim", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue s) {
					return LuaValue.valueOf(s.tojstring().trim());
				}
			});

			set("convap", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue s) {
					// Doubles each single quote, as an SQL string literal requires: O'Neil becomes
					// O''Neil.
					return LuaValue.valueOf(StringUtils.replace(s.tojstring(),"'","''"));
				}
			});

			set("datesecond", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid) {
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
					// Date.getMonth is 0-based and uses the default time zone, like the other
					// getters here.
					return LuaValue.valueOf(ScriptLibraryUtils.getDateFromTimestampOrTID(dateOrTid.tolong()).getMonth() + 1);
				}
			});

			set("dateyear", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue dateOrTid) {
					// Date.getYear counts from 1900.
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
					return LuaValue.valueOf(SynconeTranslations.get().map(contextRef.get(), msgid.tojstring()));
				}
			});

		}
	}

	public static class Database extends LuaTable {
		private SynconeFileManager.FileCallback fileCallbackReference = null;
		private Map<String, Map<String, ContentValues>> bufferTableFieldsByName = new HashMap<>();
	}

}
