/*
 * Builds a menu dialog of catalog actions, either from stored action rows or from a JSON menu
 * definition. Choosing an item calls back into the activity's performAction. Menu-type rows become
 * submenus, whose items are built from the row's own JSON param. The dialog is shown only when
 * there is at least one item, and dismiss closes it.
 */
package info.done.nios4.moduli.cataloghi.actions;

import android.content.ContentValues;

import info.done.nios4.menu.NiosMenu;
import info.done.nios4.menu.NiosMenuDialog;
import info.done.nios4.menu.NiosMenuItem;
import info.done.nios4.moduli.cataloghi.CatalogoActivity;
import info.done.nios4.moduli.cataloghi.utils.CatalogoUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeJSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogoActionsDialog
{
	private final CatalogoActivity activity;
	private NiosMenuDialog dialog;

	private JSONObject actionMenuParam = null;
	private final List<ContentValues> actions = new ArrayList<>();

	public CatalogoActionsDialog(CatalogoActivity activity, List<ContentValues> actions)
	{
		this.activity = activity;
		this.actions.addAll(actions);
	}

	public CatalogoActionsDialog(CatalogoActivity activity, JSONObject actionMenuParam)
	{
		this.activity = activity;
		this.actionMenuParam = actionMenuParam;
	}

	public CatalogoActionsDialog show(Syncone db)
	{
		NiosMenu menu = NiosMenu.create();

		// The JSON definition takes precedence over the row list. When both are empty, no dialog
		// is shown, but this object is still returned.
		if (actionMenuParam != null)
		{
			menu.addItems(getMenuItems(db, actionMenuParam));
		}
		else if (!actions.isEmpty())
		{
			for (ContentValues action : actions)
			{
				NiosMenuItem item = new NiosMenuItem();
				item.icon(CatalogoUtils.getAzioneIcona(action))
						.label(CatalogoUtils.getAzioneNome(action))
						.tip(CatalogoUtils.getAzioneTip(action));

				if (CatalogoUtils.getAzioneTipo(action) == CatalogoUtils.AZIONE_TIPO_MENU)
				{
					// The submenu's items come from a callback that parses this row's param with
					// the same builder as a JSON menu.
					item.subMenu(() -> getMenuItems(db, SynconeJSONUtils.parseJSONObject(action.getAsString("param"))));
				}
				else
				{
					// position is used as an index into actions. This relies on menu items being
					// added in the same order as the list.
					item.click((position, view) -> activity.performAction(actions.get(position)));
				}

				menu.addItem(item);
			}
		}

		if (!menu.isEmpty())
		{
			// The dialog is kept so that dismiss() can close it later.
			dialog = menu.showAsDialog(activity.getSupportFragmentManager());
		}

		return this;
	}

	private List<NiosMenuItem> getMenuItems(Syncone db, JSONObject menuJson)
	{
		List<NiosMenuItem> items = new ArrayList<>();

		// A null definition yields an empty list because there is no "menu" array.
		if (menuJson == null) menuJson = new JSONObject();

		JSONArray menuJsons = menuJson.optJSONArray("menu");
		if (menuJsons != null)
		{
			for (int i = 0; i < menuJsons.length(); ++i)
			{
				JSONObject item = menuJsons.optJSONObject(i);
				if (item == null) continue;

				// Entries with a displayable level the user lacks are skipped; entries without the
				// key are always shown.
				if (item.has("displayable") && !db.isUserAllowed(item.optLong("displayable", 0))) continue;

				int type = item.optInt("type");
				// A blank description falls back to the default name for the action type.
				String name = StringUtils.defaultIfBlank(item.optString("description"), CatalogoUtils.getAzioneNome(type));

				NiosMenuItem mi = new NiosMenuItem();
				mi.icon(CatalogoUtils.getAzioneIcona(type))
						.label(name)
						.tip(CatalogoUtils.getAzioneTip(type, item.optJSONObject("param")));
				// The click uses the type and param captured from this JSON entry, not the clicked
				// position.
				mi.click((position, view) -> activity.performAction(type, item.optJSONObject("param")));

				items.add(mi);
			}
		}

		return items;
	}

	public void dismiss()
	{
		if (dialog != null) dialog.dismiss();
		// Clearing the field makes a repeated dismiss a no-op.
		dialog = null;
	}
}
