/*
 * Carries out one catalog action from its type code and JSON parameters. The action can go to a
 * page, show a note, open a nested action menu, open a web link, or run a Lua script. It can also
 * work on a record: open its detail screen, add it to the cart, or open the cart popup for it. Any
 * exception is reported with activity.showError(null), and then the barrier runs. The menu case is
 * different: it returns its dialog at once and skips the barrier. performCart works out the
 * quantity step and the optional quantity script before it changes the cart.
 */
package info.done.nios4.moduli.cataloghi;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.moduli.cart.Cart;
import info.done.nios4.moduli.cart.CartManager;
import info.done.nios4.moduli.cart.CartPopupActivity;
import info.done.nios4.moduli.cart.CartUtils;
import info.done.nios4.moduli.cataloghi.actions.CatalogoActionsDialog;
import info.done.nios4.moduli.common.DataListItem;
import info.done.nios4.moduli.common.ModuloUtils;
import info.done.nios4.script.Script;
import info.done.nios4.script.ScriptLibrary;
import info.done.nios4.script.ScriptLibraryUtils;
import info.done.nios4.script.ScriptUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeTable;
import info.done.syncone.SynconeUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public final class CatalogoActionsPerformer
{
	public static CatalogoActionsDialog perform(CatalogoActivity activity, int tipoAzione, JSONObject param, Runnable barrier)
	{
		try
		{
			// A null param becomes an empty object, so the opt* lookups return their defaults,
			// while the required getString lookups throw a JSONException that the outer catch
			// reports.
			if (param == null) param = new JSONObject();

			Syncone db;
			// doClose is true only when this call opened the database itself, so only then is it
			// closed at the end.
			boolean doClose = false;

			db = DatabaseManager.getCurrentSynconeNN(activity);

			switch (tipoAzione)
			{
				// A false result from goToPageNumber, or a missing "npag" key, is turned into an
				// exception and so into the generic error.
				case CatalogoUtils.AZIONE_TIPO_LINK_PAGINA:
				{
					// {'npag':'<page_number>'}
					if (!activity.goToPageNumber(param.getString("npag"))) throw new Exception();
				}
				break;

				case CatalogoUtils.AZIONE_TIPO_NOTA:
				{
					AlertDialog.Builder b;
					b = new AlertDialog.Builder(activity);
					b.setMessage(param.optString("note"));
					b.setPositiveButton(R.string.CLOSE, null);
					b.show();
				}
				break;

				case CatalogoUtils.AZIONE_TIPO_MENU:
				{
					// This returns straight to the caller with the shown dialog, so the barrier
					// below does not run on this path.
					return new CatalogoActionsDialog(activity, param).show(db);
				}

				case CatalogoUtils.AZIONE_TIPO_LINK_WEB:
				{
					String link = StringUtils.trimToEmpty(param.getString("linkweb"));

					if (!StringUtils.startsWithAny(link, "http://", "https://")) link = "http://" + link;

					Uri uri = Uri.parse(link);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					activity.startActivity(intent);
				}
				break;

				case CatalogoUtils.AZIONE_TIPO_SCRIPT:
				{
					// The script row is looked up by the gguid given in param; a missing row
					// becomes the generic error.
					ContentValues script = db.modelForTable("so_scriptslua", param.optString("gguidscript"));
					if (script == null) throw new Exception();

					JSONObject setParams = param.optJSONObject("setparams");
					if (setParams != null)
					{
						Iterator<String> keys = setParams.keys();
						while (keys.hasNext())
						{
							String key = keys.next();
							// Each setparams entry is converted to a Lua value and stored in
							// ScriptLibrary before the script is built and started.
							ScriptLibrary.setParam(key, ScriptLibraryUtils.getLuaValueFromJson(setParams.opt(key)));
						}
					}

					ScriptUtils.buildScript(activity, db, script, new Script.SimpleListener(){
						@Override
						public void onScriptError(Script thisScript, String code, String msg)
						{
							ScriptUtils.showScriptErrorDialog(activity, script, thisScript.isErrorCustom(), code, msg, null);
						}
					}).start();
				}
				break;

				case CatalogoUtils.AZIONE_TIPO_APRI_SCHEDA_ARTICOLO:
				case CatalogoUtils.AZIONE_TIPO_ARTICOLO_IN_CARRELLO:
				case CatalogoUtils.AZIONE_TIPO_APRI_GALLERIA_ARTICOLO_CARRELLO:
				{
					// The three record-based actions run several queries, so the database is
					// opened once here and closed either at the end of the switch or in the catch
					// below.
					doClose = db.openDatabase();

					try
					{
						String tablename = param.optString("tablename");
						String gguidrecord = param.optString("gguidrecord");

						// The table metadata is matched case-insensitively on tablename; only the
						// first matching row is used.
						List<ContentValues> tablesInfo = db.modelForTable("so_tables", null, null, "tablename = ? COLLATE NOCASE", new String[]{tablename});
						ContentValues tableInfo = Syncone.getFirst(tablesInfo);
						ContentValues record = db.modelForTable(tablename, gguidrecord);

						// Both the table definition and the record must exist, or the action fails
						// with the generic error.
						if (tableInfo == null || record == null) throw new Exception();

						switch (tipoAzione)
						{
							case CatalogoUtils.AZIONE_TIPO_APRI_SCHEDA_ARTICOLO:
							{
								// The user needs the table's view permission before the detail
								// screen opens.
								if (!db.isUserAllowed(new SynconeTable(tableInfo).getPermessiVisualizzazione())) throw new Exception();
								DettaglioActivity.startActivityForEditing(activity, tablename, gguidrecord);
							}
							break;

							case CatalogoUtils.AZIONE_TIPO_ARTICOLO_IN_CARRELLO:
							{
								performCart(activity, db, param, tablename, gguidrecord);
							}
							break;

							case CatalogoUtils.AZIONE_TIPO_APRI_GALLERIA_ARTICOLO_CARRELLO:
							{
								ContentValues modulo = activity.getModuloInfo();
								if (modulo == null) throw new Exception();

								// Carico i fields
								List<ContentValues> tableFields = db.modelForTable("so_fields", null, null, "tablename = ? COLLATE NOCASE", new String[]{tablename});

								// Carico il layout della tabella
								JSONObject extra = new JSONObject(StringUtils.defaultIfBlank(tableInfo.getAsString("param"), "{}"));
								JSONObject layout = extra.optJSONObject("list_layout");
								// The table's own list_layout, which may be absent, is merged with
								// the module's layout settings.
								layout = ModuloUtils.mergeListLayoutWithModulo(layout, modulo, false);

								// Calcolo le mappature campi/etichette
								Map<String, Map<String, Object>> fieldsInfo = SynconeUtils.buildFormatInfo(tableFields);

								// Calcolo il campo immagini, se c'è...
								String imageFieldName = layout.has("image") ? Operazionale.nomeCampoInChiaveEspressione(layout.optString("image")) : null;

								// Calcolo l'hashset dei campi non disponibili per questo utente
								HashSet<String> notAvailableFields = new HashSet<>();
								// Fields the user may not display are collected, so the gallery
								// item can leave them out.
								for (ContentValues field : tableFields)
								{
									if (!db.isUserAllowed(field.getAsLong("displayable")))
									{
										notAvailableFields.add(field.getAsString("fieldname"));
									}
								}

								// Infine costruisco l'item di regola
								ContentValues swappedValues = ModuloUtils.loadUserValueSwapper(db, modulo, false).getUserRecord(record);

								// The item is built from the record after the module's user value
								// swapper has substituted values.
								DataListItem dataListItem = new DataListItem(activity, tablename, swappedValues, layout, fieldsInfo, null, imageFieldName, notAvailableFields);
								CartPopupActivity.startActivity(activity, tablename, modulo.getAsString("gguid"), dataListItem, true);
							}
							break;

						} // switch (tipoAzione)
					}
					catch (Throwable t)
					{
						// close the database before propagating the failure
						if (doClose) db.closeDatabase();
						// The database is closed before rethrowing because the close after the
						// switch is skipped on this path; the outer catch then shows the error.
						throw t;
					}
				}
				break;

				default:
				{
					throw new Exception();
				}

			}

			if (doClose) db.closeDatabase();
		}
		catch (Exception e)
		{
			// Any failure, including JSON errors and the bare exceptions thrown above, ends in the
			// same generic error with no message.
			activity.showError(null);
		}

		// Runs after both success and error on every path except the menu one.
		if (barrier != null) barrier.run();
		return null;
	}

	public static CatalogoActionsDialog perform(CatalogoActivity activity, ContentValues azione, Runnable barrier)
	{
		// Decodes a stored action row into its type and parsed param, then delegates.
		int tipoAzione = CatalogoUtils.getAzioneTipo(azione);
		JSONObject param = SynconeJSONUtils.parseJSONObject(azione.getAsString("param"));

		return perform(activity, tipoAzione, param, barrier);
	}

	private static void performCart(CatalogoActivity activity, Syncone db, JSONObject param, String tablename, String gguid)
	{
		// By default each press adds one unit.
		double qtaStep = 1;
		String qtaScript = null;

		// The script source is chosen in this order: the action's own script, then the catalog's
		// quantity script, then the cart info's script. Only the last branch also replaces the
		// step with the cart's own step.
		if (StringUtils.isNotBlank(param.optString("gguidscript")))
		{
			ContentValues script = db.modelForTable("so_scriptslua", param.optString("gguidscript"));
			qtaScript = ScriptUtils.getScriptCode(script);
		}
		else if (StringUtils.isNotBlank(activity.getCatalogo().getAsString("gguidscriptqta")))
		{
			ContentValues script = db.modelForTable("so_scriptslua", activity.getCatalogo().getAsString("gguidscriptqta"));
			qtaScript = ScriptUtils.getScriptCode(script);
		}
		else if ((activity.getCartInfo() != null && activity.getCartInfo().hasQtaScript()))
		{
			qtaStep = activity.getCartInfo().getQtaStep();
			qtaScript = activity.getCartInfo().getQtaScript();
		}

		Cart cart = CartManager.get().getCart(db, tablename);

		// Example: a current quantity of 2 with step 1 gives 3. A negative step can go below zero
		// (1 + -3 = -2), which is clamped to 0.
		double qta = cart.getItemQuantity(gguid) + qtaStep;
		if (qta < 0) qta = 0;

		// With a script, the proposed quantity and the step are handed to the script to apply;
		// without one, the item is written straight to the cart with the new quantity.
		if (StringUtils.isNotBlank(qtaScript))
		{
			CartUtils.runCartQtaScript(activity, db, activity, cart, qtaScript, gguid, null, qta, qtaStep, null);
		}
		else
		{
			Cart.Item item = new Cart.Item(gguid, null, qta);
			cart.setItem(db, item);
		}
	}

}
