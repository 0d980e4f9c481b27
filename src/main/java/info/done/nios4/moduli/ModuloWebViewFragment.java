/*
 * Shows a module as HTML in a NiosHtmlWebView. load() takes the first content source found in the
 * module's param: an external link, inline HTML, a decrypted Lua script, or an HTML field of a
 * record chosen per user. With none of these it loads an empty page. A script's output is read
 * from a ScriptLibrary param keyed by the module gguid. The web view reports progress and actions
 * back through its listener.
 */
package info.done.nios4.moduli;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import info.done.nios4.R;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.menu.NiosMenu;
import info.done.nios4.moduli.common.ModuloFragment;
import info.done.nios4.moduli.html.NiosHtmlActionsPerformer;
import info.done.nios4.moduli.html.NiosHtmlWebView;
import info.done.nios4.script.Script;
import info.done.nios4.script.ScriptLibrary;
import info.done.nios4.script.ScriptUtils;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.luaj.vm2.LuaValue;

public class ModuloWebViewFragment extends ModuloFragment implements NiosHtmlWebView.Listener {

  @BindView(R.id.web_view) NiosHtmlWebView webView;
  @BindView(R.id.progress) View progress;
  @BindView(R.id.toolbar_bottom) View toolbarBottom;

  private Unbinder unbinder;

  public ModuloWebViewFragment() {
  }

  @Nullable @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_modulo_webview, container, false);
    unbinder = ButterKnife.bind(this, view);
    // The progress view starts hidden; the listener routes progress and action events back here.
    ViewUtils.setVisibility(progress, false);
    webView.setListener(this);
    return view;
  }

  @Override public void load() {

    clear();

    final FragmentActivity activity = getActivity();
    // The view is already cleared, so without an activity or module info it stays empty.
    if (activity == null || moduloInfo == null) return;

    // Missing keys give empty strings via optString, so each branch test is a blank check.
    final JSONObject param = SynconeJSONUtils.parseJSONObject(moduloInfo.getAsString("param"));
    if (StringUtils.isNotBlank(param.optString("webview_link"))) {
      webView.loadExternalURL(param.optString("webview_link"));
    } else if (StringUtils.isNotBlank(param.optString("webview_html"))) {
      webView.compileAndLoadHTML(param.optString("webview_html"));
    } else {
      final Syncone syncone = DatabaseManager.getCurrentSynconeNN(activity);
      boolean aperto = syncone.openDatabase();
      final String moduloGGUID = getModuloGGUID();
      // The script text is stored encrypted and decrypted before the blank check.
      final String webviewScript = Syncone.decrypt(param.optString("webview_script"));
      // The script branch needs the module gguid, because it keys the param that holds the
      // script's output.
      if (StringUtils.isNotBlank(webviewScript) && moduloGGUID != null) {
        // Clearing the param before the run keeps output from an earlier run from showing.
        ScriptLibrary.setParam(moduloGGUID, LuaValue.valueOf(""));
        // Each run gets a fresh random gguid; start() runs it, and the HTML is loaded in the
        // callbacks.
        ScriptUtils.buildScript(this, syncone, SynconeUtils.randomGguid(), getTitle(), webviewScript, new Script.SimpleListener() {
          @Override public void onScriptError(Script script, String error, String errorStackTrace) {
            if (isAdded() && getContext() != null) {
              // On error, whatever output the script produced is still shown before the error
              // dialog.
              webView.compileAndLoadHTML(ScriptLibrary.getParam(moduloGGUID).tojstring());
              ScriptLibrary.setParam(moduloGGUID, LuaValue.valueOf(""));
              ScriptUtils.showScriptErrorDialog(getContext(), getTitle(), script.isErrorCustom(), error, errorStackTrace, null);
            }
          }
          @Override public void onScriptCompleted(Script script) {
            if (isAdded() && getContext() != null) {
              webView.compileAndLoadHTML(ScriptLibrary.getParam(moduloGGUID).tojstring());
              // The param is emptied after it is read so the next run starts blank.
              ScriptLibrary.setParam(moduloGGUID, LuaValue.valueOf(""));
            }
          }
        }).start();
      } else if (StringUtils.isNoneBlank(param.optString("webview_recordgguid"), param.optString("webview_htmlfield"))) {
        final int userId = syncone.getUserInfo().getAsInteger("id");
        final String lista = param.optString("webview_recordgguid");
        String gguid = null;
        // Entries are split on '|', each either "gguid" or "gguid!userId". An entry for the
        // current user wins at once; otherwise the first plain entry is used. For "A|B!7|C!3",
        // user 3 gets C and user 5 gets A.
        final String[] tokens = StringUtils.split(lista, '|');
        for (String t : tokens) {
          String[] subtokens = StringUtils.split(t, '!');
          if (subtokens.length == 1) {
            if (StringUtils.isBlank(gguid)) {
              gguid = subtokens[0];
            }
          } else if (subtokens.length > 1 && StringUtils.equals(StringUtils.trimToEmpty(subtokens[1]), String.valueOf(userId))) {
            gguid = subtokens[0];
            break;
          }
        }
        ContentValues record = null;
        if (gguid != null) {
          record = syncone.modelForTable(tableName, gguid);
        }
        String webviewField = Operazionale.nomeCampoInChiaveEspressione(param.optString("webview_htmlfield"));
        // A missing record yields an empty page.
        String html = record != null ? record.getAsString(webviewField) : "";
        webView.compileAndLoadHTML(html);
      } else {
        webView.loadHTML("");
      }
      // Closes the database only if this call opened it.
      if (aperto) syncone.closeDatabase();
    }
  }

  @Override public void onWebViewProgressVisibility(boolean visible) {
    // Progress callbacks that arrive after detaching are ignored.
    if (!isAdded()) return;
    ViewUtils.setVisibility(progress, visible);
  }

  @Override public void onPerformAction(JSONObject action) {
    NiosHtmlActionsPerformer.performAction(this, action);
  }

  @OnClick(R.id.actions) void showActions(View view) {
    final NiosMenu menu = NiosMenu.create();
    buildScriptsAzioneProgrammaMenuItem(menu);
    menu.showAsPopup(requireContext(), view, 250, true);
  }

  /**
   * The bottom toolbar is shown only when script actions exist.
   */
  @Override public void refreshScriptsAzioneProgrammaUI() {
    ViewUtils.setVisibility(toolbarBottom, hasScriptsAzione());
  }

  @Override public void clear() {
    webView.clear();
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    unbinder.unbind();
  }

  /**
   * This module never allows new insertions.
   */
  @Override public boolean newInsertionAllowed() {
    return false;
  }
}
