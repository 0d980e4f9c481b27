/*
 * Keeps the action views of the loaded pages and drives them for the activity. It adds and clears
 * views, shows those on the one or two visible pages, hides all of them, repositions them after
 * layout, hit-tests taps and refreshes the cart counts. The methods that touch views post their
 * work to the container, so it runs on the UI thread in posting order. That posted work reads the
 * shared actions list.
 */
package info.done.nios4.moduli.cataloghi.actions;

import android.content.ContentValues;
import android.graphics.RectF;
import android.util.SizeF;
import android.view.ViewGroup;

import info.done.nios4.master.DatabaseManager;
import info.done.nios4.moduli.cart.Cart;
import info.done.nios4.moduli.cart.CartManager;
import info.done.nios4.moduli.cataloghi.CatalogoActivity;
import info.done.nios4.moduli.cataloghi.utils.CatalogoUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeJSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class CatalogoActionsOverlay
{
	public static final String TAG = "ACTIONS";
	public static final boolean LOG = false;

	private ViewGroup container;
	private List<CatalogoActionView> actions;

	private CatalogoActivity activity;

	public CatalogoActionsOverlay(CatalogoActivity activity, ViewGroup container)
	{
		this.activity = activity;
		this.container = container;
		this.actions = new ArrayList<>();
	}

	/**
	 * Every action added in one call gets the same page position; type-none actions are skipped.
	 */
	public void addActions(ContentValues catalogo, List<ContentValues> actions, int pagePosition)
	{
		for (ContentValues action : actions)
		{
			// type 0 actions get no overlay view
			if (CatalogoUtils.getAzioneTipo(action) == CatalogoUtils.AZIONE_TIPO_NESSUNO) continue;
			this.actions.add(new CatalogoActionView(activity, catalogo, action, pagePosition, container));
		}
	}

	public void clearActions()
	{
		for (CatalogoActionView action : this.actions)
		{
			// Views are detached from the container before the list is emptied, so none are left
			// behind on screen.
			action.remove();
		}
		this.actions.clear();
	}

	public void resumeOverlay(int page1Pos, int page2Pos)
	{
		container.post(() ->
		{
			// This posts its own runnable, so the counts are applied after this block has shown
			// the views.
			redrawCartQuantities();

			for (CatalogoActionView action : actions)
			{
				// Two positions allow a two-page spread; passing -1 for an absent page matches no
				// view.
				if (action.isPagePosition(page1Pos) || action.isPagePosition(page2Pos)) action.show();
			}
		});
	}

	public void suspendOverlay()
	{
		container.post(() ->
		{
			for (CatalogoActionView action : actions)
			{
				action.hide();
			}
		});
	}

	public void redrawOverlay(int page1Pos, int page2Pos, RectF rect1, RectF rect2)
	{
		container.post(() ->
		{
			for (CatalogoActionView action : actions)
			{
				// The two checks are independent, so each view is placed against the rectangle of
				// its own page.
				if (action.isPagePosition(page1Pos)) action.positionate(rect1);
				if (action.isPagePosition(page2Pos)) action.positionate(rect2);
			}
		});
	}

	public List<CatalogoActionView> getActions()
	{
		return actions;
	}

	public int getActionsCount()
	{
		return actions.size();
	}

	/**
	 * relx and rely are fractions of the page. Example: on a 1000 x 1400 page, (0.5, 0.25) tests
	 * the point (500, 350) in page units, and every action containing it is returned in the order
	 * it was added.
	 */
	public List<ContentValues> search(int pagePosition, float relx, float rely)
	{
		List<ContentValues> actionList = new ArrayList<>();

		for (CatalogoActionView action : actions)
		{
			if (!action.isPagePosition(pagePosition)) continue;

			SizeF pageSize = action.getPageSize();
			ContentValues act = action.getAction();
			RectF rect = CatalogoUtils.getAzioneRect(act);

			if (rect.contains(pageSize.getWidth() * relx, pageSize.getHeight() * rely))
			{
				actionList.add(act);
			}
		}

		return actionList;
	}

	public ViewGroup getContainer()
	{
		return container;
	}

	public void redrawCartQuantities()
	{
		container.post(() ->
		{
			Syncone db = DatabaseManager.getCurrentSynconeNN(activity);

			for (CatalogoActionView action : actions)
			{
				ContentValues act = action.getAction();

				if (!CatalogoUtils.isAzioneCarrello(act)) continue;

				// The icon and label are reset first, so an item whose quantity fell to zero loses
				// its badge.
				action.getIcon().setImageResource(CatalogoUtils.getAzioneIcona(act));
				action.setTextLabel("");

				JSONObject param = SynconeJSONUtils.parseJSONObject(act.getAsString("param"));

				String tablename = param.optString("tablename");
				if (StringUtils.isNotBlank(tablename))
				{
					Cart cart = CartManager.get().getCart(db, tablename);
					double qta = cart.getItemQuantity(param.optString("gguidrecord"));
					if (qta > 0)
					{
						action.getIcon().setImageResource(CatalogoUtils.getAzioneIcona(act, true));
						// The quantity is rounded for display, so 2.6 shows as "3".
						action.setTextLabel(String.valueOf(Math.round(qta)));
					}
				}

			}
		});
	}
}
