/*
 * Runs one action described by a JSON object for a program implementation. A null action is
 * treated as an empty object, and a hidden action returns without any message; the type then
 * selects showing a note, opening a nested action menu, launching a web link, opening a record's
 * detail screen, starting a script, or selecting a section in the home sidebar. Every failure
 * inside the try, including the exceptions thrown on purpose for missing data or an unknown type,
 * ends in the same generic error dialog.
 */
package info.done.nios4.moduli.html;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.home.HomeUtils;
import info.done.nios4.home.sidebar.SidebarFragment;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.script.Script;
import info.done.nios4.script.ScriptLibrary;
import info.done.nios4.script.ScriptUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeTable;
import info.done.syncone.SynconeTranslations;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public final class NiosHtmlActionsPerformer {
  public static void performAction(@NonNull final ScriptLibrary.Program.Implementation implementation, @Nullable JSONObject action) {
    //noinspection ConstantConditions
    final FragmentActivity activity = implementation.getActivity();

    // The activity is read before the try so the error dialog in the catch has an activity to
    // attach to.
    try {
      if (action == null) {
        action = new JSONObject();
      }

      final Syncone syncone = DatabaseManager.getCurrentSynconeNN(implementation.getActivity());

      // Controllo i permessi
      if (!NiosHtmlUtils.isAzioneVisualizzabile(syncone, action)) return;

      // Reached only by visible actions, since a hidden one has already returned with no error
      // shown.
      switch (NiosHtmlUtils.getAzioneTipo(action)) {
        case NiosHtmlUtils.AZIONE_TIPO_NOTA: {
          // Mostra nota
          final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
          builder.setMessage(SynconeTranslations.get().map(activity, action.optString("note")));
          builder.setPositiveButton(R.string.CLOSE, null);
          builder.show();
          break;
        }

        // The nested menu calls back into this method for whichever entry the user picks.
        case NiosHtmlUtils.AZIONE_TIPO_MENU: {
          // Menu
          new NiosHtmlActionsDialog(implementation, action.optJSONArray("menu")).show(syncone);
          break;
        }

        case NiosHtmlUtils.AZIONE_TIPO_LINK_WEB: {
          // Link web
          String linkweb = action.getString("linkweb").trim();
          if (!StringUtils.startsWithAny(linkweb, "http://", "https://"))
            linkweb = "http://" + linkweb;
          activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkweb)));
          break;
        }

        case NiosHtmlUtils.AZIONE_TIPO_APRI_SCHEDA_ARTICOLO: {
          // Apri scheda tabella
          final String tablename = action.optString("tablename");
          final String gguidrecord = action.optString("gguidrecord");
          final ContentValues tableObj = Syncone.getFirst(syncone.modelForTable("so_tables", null, null, "tablename = ? COLLATE NOCASE", new String[]{tablename}));
          final ContentValues recordObj = syncone.modelForTable(tablename, gguidrecord);
          // The table's metadata row and the record must both exist, and the user must hold the
          // table's view permission; otherwise the thrown exception leads to the generic error.
          if (tableObj == null || recordObj == null) throw new Exception();
          if (!syncone.isUserAllowed(new SynconeTable(tableObj).getPermessiVisualizzazione()))
            throw new Exception();

          DettaglioActivity.startActivityForEditing(activity, tablename, gguidrecord);

          break;
        }

        case NiosHtmlUtils.AZIONE_TIPO_SCRIPT: {
          // Esegui script
          final ContentValues scriptObj = syncone.modelForTable("so_scriptslua", action.optString("gguidscript"));
          if (scriptObj == null) throw new Exception();
          // "setparams" takes precedence, and "param" is used only when "setparams" is absent or
          // not an object; the parameters are set before the script is built and started.
          final JSONObject params = action.optJSONObject("setparams");
          ScriptUtils.setParams(params == null ? action.optJSONObject("param") : params);

          ScriptUtils.buildScript(implementation, syncone, scriptObj, new Script.SimpleListener() {
            @Override
            public void onScriptError(@NonNull final Script script, @Nullable final String title, @Nullable final String error) {
              // Errors raised while the script runs get a script-specific dialog instead of the
              // generic one.
              ScriptUtils.showScriptErrorDialog(activity, scriptObj, script.isErrorCustom(), title, error, null);
            }
          }).start();
          break;
        }

        case NiosHtmlUtils.AZIONE_TIPO_OPENSECTION: {
          // Apri schermata
          final ContentValues moduloObj = HomeUtils.findModulo(activity, action.optString("section"));
          // Only a HomeActivity has the sidebar needed here, so any other activity, or an unknown
          // section, leads to the generic error.
          if (moduloObj == null || !(activity instanceof HomeActivity))
            throw new Exception();

          final SidebarFragment sidebar = ((HomeActivity) activity).getSidebarFragment();
          // A missing sidebar fragment is skipped with no error.
          if (sidebar != null) {
            sidebar.selectModulo(moduloObj.getAsString("gguid"), false, 0);
          }
          break;
        }

        default: {
          // Unknown types fall through to the generic error.
          throw new Exception();
        }
      }
    } catch (Exception e) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(R.string.GENERIC_ERROR);
      builder.setMessage(R.string.GENERIC_ERROR_MSG);
      builder.setPositiveButton(R.string.OK, null);
      builder.show();
    }
  }
}
