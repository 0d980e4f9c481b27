/*
 * Static helpers for the cart module. They refresh the cart badge and route a cart-icon click:
 * anonymous users go to login, and others get either a configured Lua script or the cart summary
 * screen. They run quantity scripts that see the cart through the carttable and cartaction
 * globals, and save the cart only when the script completes. On confirm, each cart item becomes a
 * new row of a document table, with values copied from the product and variant records through
 * JSON mappings, and the rows are handed to DettaglioActivity. Database reads are bracketed by
 * openDatabase/closeDatabase, which close the database only when that call opened it.
 */
package info.done.nios4.moduli.cart;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.FragmentActivity;

import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.script.Script;
import info.done.nios4.script.ScriptLibrary;
import info.done.nios4.script.ScriptUtils;
import info.done.nios4.welcome.LoginActivity;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CartUtils {

	@UiThread
	public static void cartIconUpdateBadge(@Nullable Context context, @NonNull Cart cart, @NonNull View buttonCart, @NonNull TextView textCartBadge, boolean flagAnimateBadge) {
		// INVISIBLE rather than GONE keeps the badge's layout space, so the icon does not shift
		// when the cart empties.
		textCartBadge.setVisibility(cart.isEmpty() ? View.INVISIBLE : View.VISIBLE);
		textCartBadge.setText(cart.getBadgeText());
		if (flagAnimateBadge && context != null) {
			// The pulse runs only when the caller asks for it and a context is available to load
			// the animation.
			buttonCart.startAnimation(AnimationUtils.loadAnimation(context, R.anim.icon_pulse));
		}
	}

	public static void cartIconClick(@Nullable FragmentActivity context, @Nullable CartModuloInfo moduloInfo, @Nullable ContentValues record, @Nullable String cartTablename) {
		cartIconClick(context, moduloInfo, record, cartTablename, null);
	}
	public static void cartIconClick(@Nullable FragmentActivity context, @Nullable CartModuloInfo moduloInfo, @Nullable ContentValues record, @Nullable String cartTablename, @Nullable Runnable runnableCompleted) {
		// With any argument missing the click does nothing, and runnableCompleted is not run.
		if (context == null || moduloInfo == null || record == null) return;

		if ( UserLoginManager.isAnonymous(context) ) {
			context.startActivity(new Intent(context, LoginActivity.class));
			// HomeActivity stays in the back stack under the login screen, and any other activity
			// is closed.
			if (!(context instanceof HomeActivity)) {
				context.finish();
			}
		}
		else {

			Syncone syncone = DatabaseManager.getCurrentSyncone(context);
			// Without a script-capable activity or a current database nothing happens, and
			// runnableCompleted is never run.
			if (context instanceof ScriptLibrary.Program.Implementation && syncone != null) {
				CartUtils.runCartIconScriptOrStartCartSummaryActivity(context, ((ScriptLibrary.Program.Implementation) context), syncone, cartTablename, record, runnableCompleted);
			}

		}

	}

	public static void runCartIconScriptOrStartCartSummaryActivity(@NonNull final Context context, @NonNull ScriptLibrary.Program.Implementation implementation, @NonNull Syncone syncone, @Nullable String cartTablename, @NonNull ContentValues record, final Runnable runnableCompleted) {
		// The record's "param" JSON may name, under oo_scriptcarticon, the so_scriptslua record to
		// run instead of opening the summary screen.
		JSONObject jsonParam = SynconeJSONUtils.parseJSONObject(record.getAsString("param"));
		if (StringUtils.isNotBlank(jsonParam.optString("oo_scriptcarticon"))) {
			// doClose is true only if this call opened the database, so a database the caller
			// already opened stays open.
			boolean doClose = syncone.openDatabase();
			ScriptLibrary.CartTable cartTable = new ScriptLibrary.CartTable(syncone, CartManager.get().getCart(syncone, cartTablename));
			ContentValues recordScript = syncone.modelForTable("so_scriptslua", jsonParam.optString("oo_scriptcarticon"));
			if (doClose) syncone.closeDatabase();

			Script script = ScriptUtils.buildScript(implementation, syncone, recordScript, new Script.SimpleListener() {
				@Override
				public void onScriptError(Script script, String errormessage, String errormessageFull) {
					ScriptUtils.showScriptErrorDialog(context, script.getName(), script.isErrorCustom(), errormessage, errormessageFull, null);
				}
				@Override
				public void onScriptCompleted(Script script) {
					// runnableCompleted runs only on success. After a script error only the error
					// dialog is shown.
					if (runnableCompleted != null) runnableCompleted.run();
				}
			});
			script.setGlobal("carttable", cartTable);
			script.start();
		}
		else {

			CartSummaryActivity.startActivity(context, cartTablename, record.getAsString("gguid"));
			// The runnable runs right after the activity is launched, not when the summary screen
			// closes.
			if (runnableCompleted != null) runnableCompleted.run();

		}
	}

	public static void runCartQtaScript(final @NonNull Context context, final @NonNull Syncone syncone, @NonNull ScriptLibrary.Program.Implementation implementation, @NonNull Cart cart, @NonNull String scriptCode, @NonNull String gguid, @Nullable String gguidSecondario, double orderValue, double percorso, @Nullable Runnable runnableCompleted) {
		runCartQtaScript(context, syncone, implementation, cart, null, scriptCode, gguid, gguidSecondario, orderValue, percorso, runnableCompleted);
	}
	public static void runCartQtaScript(final @NonNull Context context, final @NonNull Syncone syncone, @NonNull ScriptLibrary.Program.Implementation implementation, @NonNull Cart cart, @Nullable String scriptName, @NonNull String scriptCode, @NonNull String gguid, @Nullable String gguidSecondario, double orderValue, double percorso, @Nullable Runnable runnableCompleted) {
		// The single-item form wraps gguid, gguidSecondario and orderValue into one-element lists.
		// A null secondary gguid becomes a null list.
		runCartQtaScript(context, syncone, implementation, cart, scriptName, scriptCode, Collections.singletonList(gguid), gguidSecondario == null ? null : Collections.singletonList(gguidSecondario), Collections.singletonList(orderValue), percorso, runnableCompleted);
	}
	public static void runCartQtaScript(final @NonNull Context context, final @NonNull Syncone syncone, @NonNull ScriptLibrary.Program.Implementation implementation, @NonNull final Cart cart, @Nullable String scriptName, @NonNull String scriptCode, @NonNull List<String> gguids, @Nullable List<String> gguidsSecondari, @NonNull List<Double> orderValues, double percorso, @Nullable final Runnable runnableCompleted) {
		List<Integer> indexes = new ArrayList<>();
		final ScriptLibrary.CartTable cartTable = new ScriptLibrary.CartTable(syncone, cart);
		String gguidSecondario;
		for (int i = 0; i < gguids.size(); i++) {
			String gguid = gguids.get(i);
			// gguidsSecondari may be null or shorter than gguids. Positions it does not cover use
			// null as the secondary key.
			gguidSecondario = gguidsSecondari != null && gguidsSecondari.size() > i ? gguidsSecondari.get(i) : null;
			int index = cart.getItemIndex(gguid, gguidSecondario);
			if (index == -1) {
				// An item not yet in the cart is added with quantity 0, so the script always has a
				// row to act on. indexes stays aligned with gguids, one entry per position.
				index = cartTable.addRow(new Cart.Item(gguid, gguidSecondario, 0.));
			}
			indexes.add(index);
		}

		// A blank scriptName falls back to the cart title and quantity label joined by " - ",
		// which also titles any error dialog.
		final String scriptNameToUse = StringUtils.defaultIfBlank(scriptName, context.getString(R.string.CART) + " - " + context.getString(R.string.CART_QTY));
		// cartaction pairs each row index with the orderValue at the same position, plus the
		// single percorso value.
		ScriptLibrary.CartAction cartAction = new ScriptLibrary.CartAction(indexes, orderValues, percorso);
		Script script = ScriptUtils.buildScript(implementation, syncone, SynconeUtils.randomGguid(), scriptNameToUse, scriptCode, new Script.SimpleListener() {
			@Override
			public void onScriptError(Script script, String errormessage, String errormessageFull) {
				ScriptUtils.showScriptErrorDialog(context, scriptNameToUse, script.isErrorCustom(), errormessage, errormessageFull, null);
			}
			@Override
			public void onScriptCompleted(Script script) {
				// The cart is saved only when the script completes. After an error, changes made
				// through carttable, including the zero-quantity rows added above, are not saved
				// here.
				cartTable.saveCart(syncone, cart);
				if (runnableCompleted != null) runnableCompleted.run();
			}
		});
		script.setGlobal("carttable", cartTable);
		script.setGlobal("cartaction", cartAction);
		script.start();
	}

	public static void confirmCart(@NonNull Context context, @NonNull ContentValues record, @NonNull CartModuloInfo moduloInfo, @NonNull CartModuloInfo.Documento documento, @NonNull String cartTablename) {
		// With a document script, the whole conversion is left to DettaglioActivity and none of
		// the row building below runs.
		if (documento.hasScript()) {

			DettaglioActivity.startActivityForCartScript(context, documento.getTablename(), record.getAsString("gguid"), documento.getScript());

		}
		else {

			Syncone syncone = DatabaseManager.getCurrentSyncone(context);
			// Both the document table and its row table must be configured, and a database must be
			// current, otherwise only a generic error toast is shown.
			if (StringUtils.isAnyBlank(documento.getTablename(), documento.getRowTablename()) || syncone == null) {
				Toast.makeText(context, R.string.GENERIC_ERROR, Toast.LENGTH_SHORT).show();
				return;
			}

			boolean doClose = syncone.openDatabase();
			Cart cart = CartManager.get().getCart(syncone, record);
			// Row fields come from so_fields for the row table, with the table name matched
			// case-insensitively.
			List<ContentValues> fields = syncone.modelForTable("so_fields", null, null, "tablename = ? COLLATE NOCASE", new String[]{ documento.getRowTablename() });
			List<Map<String, SynconeCampo>> records = new ArrayList<>();
			for (Cart.Item item : cart.getItems()) {
				HashMap<String, Object> values = new HashMap<>();
				if (documento.hasRowGGUID()) values.put(documento.getRowFieldnameGGUID(), item.gguid);
				if (documento.hasRowQta()) values.put(documento.getRowFieldnameQta(), item.q);

				// Each cart item becomes a new row with a fresh random gguid, holding the item
				// gguid and quantity only where the document configures those field names.
				Map<String, SynconeCampo> campiRecord = SynconeUtils.buildRecord(SynconeUtils.randomGguid(), fields, values, null, false, null);

				// Fields filled from the product mapping are collected here. The variant mapping
				// then overwrites only fields the product mapping did not set, or ones it left
				// empty.
				Set<String> campiGiaAbbinati = new HashSet<>();
				if (documento.hasRowAbbinamenti()) {
					campiGiaAbbinati.addAll( confirmCartAbbinamenti(context, syncone, cartTablename, item.gguid, documento.getRowAbbinamenti(), campiRecord, new HashSet<String>()) );
				}
				if (moduloInfo.hasVarianti() && documento.hasRowAbbinamentiVarianti() && StringUtils.isNotBlank(item.gguidSecondario)) {
					confirmCartAbbinamenti(context, syncone, moduloInfo.getVariantiTablename(), item.gguidSecondario, documento.getRowAbbinamentiVarianti(), campiRecord, campiGiaAbbinati);
				}
				records.add(campiRecord);
			}
			// The database is released before the rows are converted and the detail activity is
			// launched.
			if (doClose) syncone.closeDatabase();

			List<Map<String, Object>> listRecordsObj = new ArrayList<>();
			for (Map<String, SynconeCampo> campiRecord : records) {
				Map<String, Object> recordObj = new HashMap<>();
				// Each SynconeCampo is reduced to its plain value. Null entries are skipped, so
				// the map only holds fields that have a campo.
				for (String nomecampo : campiRecord.keySet()) {
					SynconeCampo campo = campiRecord.get(nomecampo);
					if (campo != null) recordObj.put(nomecampo, campo.getObj());
				}
				listRecordsObj.add(recordObj);
			}

			DettaglioActivity.startActivityForCart(context, documento.getTablename(), documento.getRowTablename(), listRecordsObj, record.getAsString("gguid"));

		}
	}

	public static Set<String> confirmCartAbbinamenti(@NonNull Context context, @NonNull Syncone syncone, @NonNull String tablename, @NonNull String gguid, @NonNull JSONArray jsonArray, @NonNull Map<String, SynconeCampo> recordCampi, @NonNull Set<String> campiGiaAbbinati) {
		Set<String> campiAbbinati = new HashSet<>();
		// If the source record is not found, no field is touched and an empty set is returned.
		ContentValues record = syncone.modelForTable(tablename, gguid);
		if (record != null) {

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonAbbinamento = jsonArray.optJSONObject(i);
				if (jsonAbbinamento != null) {
					// "TO" names the target row field, and "FROM" is an expression evaluated
					// against the source record.
					String campo = Operazionale.nomeCampoInChiaveEspressione( jsonAbbinamento.optString("TO") );
					SynconeCampo recordCampo = recordCampi.get(campo);
					// Mappings whose target field is absent from the row, or whose FROM is blank,
					// are skipped. The first call passes an empty set, so every valid mapping
					// writes.
					if (recordCampo != null && StringUtils.isNotBlank(jsonAbbinamento.optString("FROM")) && (!campiGiaAbbinati.contains(campo) || recordCampo.isEmpty())) {
						recordCampo.setObj(Operazionale.stringByReplacingVariableDescription(context, jsonAbbinamento.optString("FROM"), record, null, null));
						campiAbbinati.add(campo);
					}
				}
			}

		}
		// Only the fields written by this call are returned, not those in campiGiaAbbinati.
		return campiAbbinati;
	}
}
