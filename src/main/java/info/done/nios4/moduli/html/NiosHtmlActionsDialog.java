/*
 * Builds an action sheet from a JSON array of action objects and shows it through the
 * implementation's fragment manager. Picking an entry hands its object to
 * NiosHtmlActionsPerformer, while entries of menu type open their nested "menu" array the same
 * way, recursively; dismiss closes whatever show opened.
 */
package info.done.nios4.moduli.html;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import info.done.nios4.menu.NiosMenu;
import info.done.nios4.menu.NiosMenuDialog;
import info.done.nios4.menu.NiosMenuItem;
import info.done.nios4.script.ScriptLibrary;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeTranslations;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NiosHtmlActionsDialog {
  private final ScriptLibrary.Program.Implementation implementation;
  private JSONArray actions;
  /**
   * Stays null when show found nothing to display, and again after dismiss.
   */
  private NiosMenuDialog dialog;

  public NiosHtmlActionsDialog(@NonNull final ScriptLibrary.Program.Implementation implementation, final JSONArray actions) {
    this.implementation = implementation;
    this.actions = actions;
  }

  public NiosHtmlActionsDialog show(@NonNull final Syncone syncone) {
    final NiosMenu menu = NiosMenu.create();
    menu.addItems(this.getMenuItems(syncone, this.actions));

    // Genero l'actionsheet
    if (!menu.isEmpty()) {
      // An empty menu, from a null array or from every entry being hidden or not an object, shows
      // nothing and leaves dialog null.
      this.dialog = menu.showAsDialog(implementation.getOwnFragmentManager());
    }

    // Returns this so a caller can keep the instance and later call dismiss.
    return this;
  }

  @NonNull
  private List<NiosMenuItem> getMenuItems(@NonNull final Syncone syncone, @Nullable final JSONArray menu) {
    final List<NiosMenuItem> menuItems = new ArrayList<>();
    if (menu == null) return menuItems;

    final FragmentActivity activity = this.implementation.getActivity();

    for (int i = 0; i < menu.length(); i++) {
      final JSONObject menuItem = menu.optJSONObject(i);
      // Entries that are not JSON objects or that fail the visibility check are dropped with no
      // placeholder.
      if (menuItem == null || !NiosHtmlUtils.isAzioneVisualizzabile(syncone, menuItem)) continue;
      final int tipo = menuItem.optInt("type");
      final NiosMenuItem item = new NiosMenuItem();
      // The translated description wins, and a blank one falls back to the default name for the
      // type.
      final String desc = StringUtils.defaultIfBlank(SynconeTranslations.get().map(activity, menuItem.optString("description")), NiosHtmlUtils.getAzioneNome(tipo));
      item
          .icon(NiosHtmlUtils.getAzioneIcona(tipo))
          .label(desc)
          .tip(NiosHtmlUtils.getAzioneTip(tipo, menuItem));
      if (NiosHtmlUtils.getAzioneTipo(menuItem) == NiosHtmlUtils.AZIONE_TIPO_MENU) {
        // Sub-items are built inside a callback from the nested "menu" array, so deeper levels are
        // read only when that callback runs; a missing array yields an empty list.
        item.subMenu(() -> this.getMenuItems(syncone, menuItem.optJSONArray("menu")));
      } else {
        item.click((viewStash, extraData) -> NiosHtmlActionsPerformer.performAction(this.implementation, menuItem));
      }
      menuItems.add(item);
    }

    return menuItems;
  }

  public void dismiss() {
    if (this.dialog != null) this.dialog.dismiss();
    // The field is null after the first call, so further calls do nothing.
    this.dialog = null;
  }
}
