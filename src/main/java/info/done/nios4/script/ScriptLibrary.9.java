package info.done.nios4.script;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lorenzostanco.utils.Request;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.editing.editor.CampoEditorSottotabellaActivity;
import info.done.nios4.master.MasterWS;
import info.done.nios4.moduli.cart.CartPopupActivity;
import info.done.nios4.moduli.html.NiosHtmlPopupActivity;
import info.done.nios4.purchase.PurchaseUtils;
import info.done.nios4.report.ReportUtils;
import info.done.nios4.utils.geo.GeoLocationDialogFragment;
import info.done.nios4.utils.nfc.NfcReaderActivity;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;

public final class ScriptLibrary {

	/**
	 * Lua-facing program object. Its uid tags the screens it opens, so the closed and result
	 * events carry it back and only this program resumes. Each handler unregisters before
	 * resuming, so later events of any kind no longer reach it.
	 */
	public static class Program extends LuaTable {
		private final String uid = UUID.randomUUID().toString();
		private final Script script;

		// Geocodes an address through the master web service
		private static JSONArray requestGeocodingSync(Context context, Syncone syncone, String address) throws IOException,
				JSONException {
			String geocodingURL = getGeocodingURL(context, syncone);
			JSONObject request = new JSONObject();
			request.put("address", address);
			// getJSONArray throws JSONException when the response has no "geocoding" array.
			return Request.JSON.requestJSONObjectSync(geocodingURL, null, "POST", request.toString())
					.getJSONArray("geocoding");
		}

		// Reverse-geocodes a coordinate pair through the master web service
		private static JSONArray requestGeocodingSync(Context context, Syncone syncone, double latitude, double longitude)
				throws IOException, JSONException {
			String geocodingURL = getGeocodingURL(context, syncone);
			JSONObject request = new JSONObject();
			// Double concatenation always uses a dot as the decimal separator, whatever the
			// locale, e.g. "45.46,9.19".
			request.put("latlng", latitude + "," + longitude);
			return Request.JSON.requestJSONObjectSync(geocodingURL, null, "POST", request.toString())
					.getJSONArray("geocoding");
		}

		private static String getGeocodingURL(Context context, Syncone syncone) {
			Map<String, String> params = new HashMap<>();
			params.put("idu", syncone.getDatabase().name);
			// "1" only for a free database that is not a white-label no-buy build, otherwise "0".
			params.put("f", syncone.getDatabase().isGratis() && !PurchaseUtils.isWhiteLabelNoBuy(context) ? "1" : "0");
			return new MasterWS(context, false, false, false).getURL("geocoding", params).toString();
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onDataViewClosed(DettaglioActivity.ClosedEvent event) {
			// dataViewUID must be non-null, or equals throws on the main thread.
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
			// This handler does not compare any uid before unregistering and resuming.
			EventBus.getDefault().unregister(this);
			Location location = event.getLocation();
			// The script receives one table {latitude, longitude, accuracy}.
			LuaTable table = LuaValue.listOf(new LuaValue[]{LuaValue.valueOf(location.getLatitude()),
					LuaValue.valueOf(location.getLongitude()), LuaValue.valueOf(location.getAccuracy())});
			script.resume(LuaValue.varargsOf(new LuaValue[]{table}));
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onLocationCancelEvent(GeoLocationDialogFragment.LocationCancelEvent event) {
			EventBus.getDefault().unregister(this);
			// Cancelling yields the same shape with zeros, {0, 0, 0}, so scripts must treat an
			// all-zero result as no location.
			script.resume(LuaValue.listOf(new LuaValue[]{LuaValue.ZERO, LuaValue.ZERO, LuaValue.ZERO}));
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
				script.resume(ScriptLibraryUtils.getLuaValueFromNfcResults(event.results));
			}
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onSubTableSelection(CampoEditorSottotabellaActivity.SelectionEvent event) {
			if (event.programUID.equals(uid)) {
				EventBus.getDefault().unregister(this);
				script.resume(ScriptLibraryUtils.getLuaValueFromStringsList(event.selection));
			}
		}

		public interface Implementation {
			FragmentActivity getActivity();

			FragmentManager getOwnFragmentManager();

			ProgressOverlayUtil getProgressOverlay();
		}
	}

	// In-memory table whose columns and rows are built by the script
	public static class ReportTable extends LuaTable {
		private Script script;
		public final List<SynconeCampo> fields = new ArrayList<>();
		public final List<String> fieldsVisible = new ArrayList<>();
		public final Map<String, SynconeCampo> fieldsByName = new HashMap<>();
		public final Set<String> fieldsWithSums = new HashSet<>();
		public final List<Map<String, SynconeCampo>> rows = new ArrayList<>();

		/**
		 * Every closure reads ReportTable.this.script when called, so a later setScript also
		 * affects rows returned afterwards.
		 */
		public ReportTable(Syncone syncone, Script script) {
			setScript(script);
			set("addtextcolumn", new VarArgFunction() {
				@Override
				public Varargs invoke(Varargs args) {
					ReportTable.this.addField(0, args);
					return LuaValue.NIL;
				}
			});
			set("addnumbercolumn", new VarArgFunction() {
				@Override
				public Varargs invoke(Varargs args) {
					// Argument 5 is the decimal count and argument 6 the sum flag. A missing
					// argument 5 converts to 0 decimals.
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
					// Date, hour and date-hour columns share type 18; only the "dtype" style tells
					// them apart.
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
					// Each row copies the columns defined at this moment, keyed by name. Columns
					// added later are absent from rows that already exist.
					Map<String, SynconeCampo> row = new HashMap<>();
					for (SynconeCampo campo : ReportTable.this.fields) {
						row.put(campo.getNomeCampo(), new SynconeCampo(campo, null, null, null));
					}
					// The map is stored before it is wrapped, so the returned row refers to the
					// same map the table keeps.
					ReportTable.this.rows.add(row);
					return new DataRow(syncone, "_", row, ReportTable.this.script);
				}
			});
			set("getrows", new ZeroArgFunction() {
				@Override
				public LuaValue call() {
					int size = ReportTable.this.rows.size();
					LuaValue[] values = new LuaValue[size];
					for (int i = 0; i < size; i++) {
						// Fresh DataRow wrappers are built on every call over the stored maps.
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
					// Rows are left untouched and keep their copies of the removed columns.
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

		private SynconeCampo addField(int type, Varargs args) {
			return addField(type, args, LuaValue.NIL);
		}

		// args: name, label, width (default 150), visible
		private SynconeCampo addField(int type, Varargs args, LuaValue withSum) {
			SynconeCampo campo = new SynconeCampo(args.arg(1).tojstring(), type, null, null, null);
			campo.setEtichetta(args.arg(2).tojstring());
			campo.setEtichettaColonna(campo.getEtichetta());
			// A nil width gives 150.
			campo.setLarghezzaColonna(args.arg(3).optint(150));
			campo.setVisualizzaColonna(ScriptLibraryUtils.isTruthy(args.arg(4)));
			// Visible columns get 2147483647 (Integer.MAX_VALUE), hidden ones 0.
			campo.setPermessiVisualizzazione(campo.getVisualizzaColonna() ? 2147483647L : 0L);
			// Only type 4 and number-displayed types get editing permission.
			campo.setPermessiEditazione(type != 4 && !SynconeCampo.isNumberDisplayed(type) ? 0L : 2147483647L);
			// Indices are 1-based: the first column gets 1, the third gets 3.
			campo.setIndice(fields.size() + 1);
			campo.setIndiceColonna(campo.getIndice());
			fields.add(campo);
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
		private final Implementation impl;

		public ReportFilter(Implementation impl, Syncone syncone, Script script) {
			this.impl = impl;
			setScript(script);
			set("getvalue", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue name) {
					SynconeCampo campo = impl.getFieldsByName().get(name.tojstring());
					// Sub-table fields return the selected record as a DataRow. They return nil
					// when the hidden guid field is missing or the guid matches no record.
					if (campo != null && campo.getTipoCampo() == 20) {
						String tableName = campo.getJsonParametriOrEmpty().optString("ntab");
						// The "gguid_" prefix must match the name registered by addsubtablerow.
						SynconeCampo guidField = impl.getFieldsByName().get("gguid_" + campo.getNomeCampo());
						if (guidField != null) {
							// Field metadata for the sub-table, needed to turn the raw values into
							// a record.
							List<ContentValues> fieldRows = syncone.modelForTable("so_fields", null, null,
									"tablename = ? COLLATE NOCASE ", new String[]{tableName});
							String guid = Objects.requireNonNull(guidField).getObj().toString();
							ContentValues values = syncone.modelForTable(tableName, guid);
							if (values != null) {
								Map<String, SynconeCampo> record = SynconeUtils.buildRecord(guid, fieldRows, values, impl);
								return new DataRow(syncone, tableName, record, ReportFilter.this.script);
							}
						}
						return LuaValue.NIL;
					}
					return ScriptLibraryUtils.getFieldValue(campo);
				}
			});
			set("setvalue", new TwoArgFunction() {
				@Override
				public LuaValue call(LuaValue name, LuaValue newValue) {
					return ScriptLibraryUtils.setFieldValue(impl.getFieldsByName().get(name.tojstring()),
							newValue, ReportFilter.this.script);
				}
			});
			set("addcategoryrow", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue label) {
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
					// Argument 3 is the sub-table name and argument 4 the selection condition.
					String tableName = args.tojstring(3);
					String condition = args.tojstring(4);
					SynconeCampo campo = ReportFilter.this.addField(20, args.arg(1), args.arg(2));
					try {
						campo.setJsonParametri(campo.getJsonParametriOrEmpty().put("ABBI", new JSONArray())
								.put("ntab", tableName).put("cond", condition).put("TXT", 0).put("NODUP", 0)
								.put("subtab",
								new JSONArray("[{ \"ABBI\": [], \"ntab\": \"\", \"cond\": \"\", \"NODUP\": 0 }]")));
					} catch (JSONException e) {}
					// Hidden field holding the guid of the selected record
					String guidFieldName = "gguid_" + campo.getNomeCampo();
					// Registered only by name, not in the field lists, so it is never shown or
					// edited. getvalue reads it.
					impl.getFieldsByName().put(guidFieldName, new SynconeCampo(guidFieldName, 0, "", impl, null));
					// When the table is not found in so_tables, "ABBI" stays an empty array.
					ContentValues first = Syncone.getFirst(syncone.modelForTable("so_tables",
							new String[]{"gguid", "param"}, null, "tablename = ? COLLATE NOCASE", new String[]{tableName}));
					if (first != null) {
						try {
							JSONObject tableParams = new JSONObject(first.getAsString("param"));
							// Maps the table's list-layout title onto this field, written as
							// "[name]".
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
					// Also drops the hidden "gguid_" fields, since they live only in fieldsByName.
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
		 * name may be null only for category rows, where "" is used. A null label also becomes "".
		 */
		private SynconeCampo addField(int type, LuaValue name, LuaValue label) {
			String emptyName = "";
			String labelText;
			if (label == null) {
				labelText = "";
			} else {
				labelText = label.tojstring();
			}
			SynconeCampo campo;
			// Category headers are added to fields and fieldsByName but never to the editable
			// list.
			if (type == 11) {
				campo = ReportUtils.buildParameterFieldHeader(labelText, impl);
			} else {
				// Dates default to today, checks to unchecked
				Long dateDefault = type == 18 ? Long.valueOf(SynconeUtils.getTidFromDate(new Date())) : null;
				// Every type other than 4 and 18 starts with a null default.
				Long defaultValue = type == 4 ? Long.valueOf(0L) : dateDefault;
				campo = ReportUtils.buildParameterField(name != null ? name.tojstring() : emptyName, labelText, type, 1, defaultValue, impl);
				impl.getFieldsEditable().add(campo);
			}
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

}
