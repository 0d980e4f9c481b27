/*
 * Creates and places the views for one catalog action on a page. These are a shape covering the
 * action's area, a fixed-size icon centred on it and, for cart actions only, a count label drawn
 * over the icon. All views are added to the container in the constructor and start GONE. The
 * overlay then shows them with a fade-in, hides them, removes them, or repositions them.
 * positionate scales the action's rectangle from page units to the pixel rectangle the page
 * occupies on screen.
 */
package info.done.nios4.moduli.cataloghi.actions;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import info.done.nios4.R;
import info.done.nios4.moduli.cataloghi.utils.CatalogoUtils;

import org.apache.commons.lang3.StringUtils;

public class CatalogoActionView implements View.OnTouchListener
{
	/**
	 * The icon side in dp, converted to pixels once in the constructor.
	 */
	private static final int ICON_SIZE_DIP = 36;

	private ViewGroup container;
	private View shape;
	private ImageView icon;
	private TextView label = null;
	private int iconSize;

	private ContentValues action;
	private SizeF pageSize;
	private int pagePosition;

	public CatalogoActionView(Context ctx, ContentValues catalogo, ContentValues action, int pagePosition, ViewGroup container)
	{
		this.action = action;
		this.pageSize = CatalogoUtils.getPaginaSize(catalogo);
		this.pagePosition = pagePosition;

		this.container = container;

		this.shape = new View(ctx);
		this.shape.setVisibility(View.GONE);
		this.shape.setOnTouchListener(this);

		this.icon = new ImageView(ctx);
		this.icon.setImageResource(CatalogoUtils.getAzioneIcona(action));
		this.icon.setScaleType(ImageView.ScaleType.CENTER);
		this.icon.setAdjustViewBounds(false);
		this.icon.setVisibility(View.GONE);
		this.icon.setOnTouchListener(this);
		this.icon.setColorFilter(ctx.getColor(R.color.cataloghi_action_fg));
		this.icon.setBackgroundResource(R.drawable.cataloghi_action_bg);

		// Rounds dp to pixels: at density 2.625, 36 * 2.625 = 94.5, plus 0.5 gives 95 px.
		this.iconSize = (int) (ICON_SIZE_DIP * ctx.getResources().getDisplayMetrics().density + 0.5f);

		if (CatalogoUtils.isAzioneCarrello(action))
		{
			this.label = new TextView(ctx);
			this.label.setTextColor(ctx.getColor(R.color.cataloghi_action_fg));
			this.label.setTypeface(null, Typeface.BOLD);
			// The starting text size is the icon size divided by 2.5, for example 95 / 2.5 = 38
			// px.
			this.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconSize / 2.5f);
			this.label.setGravity(Gravity.CENTER);
			this.label.setVisibility(View.GONE);
			this.label.setOnTouchListener(this);
		}

		// Views added later draw on top, so the label sits over the icon and the icon over the
		// shape.
		container.addView(this.shape);
		container.addView(this.icon);
		if (this.label != null) container.addView(this.label);
	}

	public void show()
	{
		shape.startAnimation(AnimationUtils.loadAnimation(container.getContext(), R.anim.catalogo_azione_fade_in));
		shape.setVisibility(View.VISIBLE);
		icon.startAnimation(AnimationUtils.loadAnimation(container.getContext(), R.anim.catalogo_azione_fade_in));
		icon.setVisibility(View.VISIBLE);
		if (label != null)
		{
			label.startAnimation(AnimationUtils.loadAnimation(container.getContext(), R.anim.catalogo_azione_fade_in));
			label.setVisibility(View.VISIBLE);
		}
	}

	public void hide()
	{
		shape.clearAnimation();
		// Hidden views stay INVISIBLE and attached, so show() can bring them back without
		// re-adding them.
		shape.setVisibility(View.INVISIBLE);
		icon.clearAnimation();
		icon.setVisibility(View.INVISIBLE);
		if (label != null)
		{
			label.clearAnimation();
			label.setVisibility(View.INVISIBLE);
		}
	}

	public void remove()
	{
		container.removeView(shape);
		container.removeView(icon);
		if (label != null) container.removeView(label);
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent)
	{
		// Returning false leaves every touch unconsumed, so the listener never blocks other touch
		// handling.
		return false;
	}

	public void positionate(RectF pageRect)
	{
		RectF rect = CatalogoUtils.getAzioneRect(action);

		// Example: a page 1000 units wide drawn 500 px wide at left 20, with an action at left 200
		// and width 100, gives w = 50 and l = 20 + 500 * 0.2 = 120.
		int w = Math.round(pageRect.width() * (rect.width() / pageSize.getWidth()));
		int h = Math.round(pageRect.height() * (rect.height() / pageSize.getHeight()));
		int l = Math.round(pageRect.left + pageRect.width() * (rect.left / pageSize.getWidth()));
		int t = Math.round(pageRect.top + pageRect.height() * (rect.top / pageSize.getHeight()));

		RelativeLayout.LayoutParams shapeLp = new RelativeLayout.LayoutParams(w, h);
		shapeLp.setMargins(l, t, -100000, -100000); // right and bottom
		shape.setLayoutParams(shapeLp);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(iconSize, iconSize);
		// The icon is centred in the action area; if the area is smaller than the icon, the offset
		// goes negative and the icon overhangs it evenly.
		lp.setMargins((w - iconSize) / 2 + l, (h - iconSize) / 2 + t, -100000, -100000); // right and bottom
		icon.setLayoutParams(lp);

		if (label != null)
		{
			lp = new RelativeLayout.LayoutParams(iconSize, iconSize);
			lp.setMargins((w - iconSize) / 2 + l, (h - iconSize) / 2 + t, -100000, -100000); // right and bottom
			label.setLayoutParams(lp);
		}
	}

	public void setTextLabel(String text)
	{
		float fSize = iconSize / 2.5f;
		// The text shrinks as it gets longer: two characters stay at 38 px, three give 38 / 1.1 ≈
		// 34.5, and six give 38 / 2 = 19. This works only on cart actions, since label is null
		// otherwise.
		if (text.length() == 3) fSize /= 1.1f;
		if (text.length() > 3) fSize /= (text.length()/3f);

		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, fSize);
		label.setText(text);

		// A non-blank count switches the icon to the in-cart background; an empty string restores
		// the normal one.
		if (StringUtils.isNotBlank(text)) icon.setBackgroundResource(R.drawable.cataloghi_action_bg_in_cart);
		else icon.setBackgroundResource(R.drawable.cataloghi_action_bg);
	}

	public ImageView getIcon()
	{
		return icon;
	}

	public ContentValues getAction()
	{
		return action;
	}

	public SizeF getPageSize()
	{
		return pageSize;
	}

	public int getPagePosition()
	{
		return pagePosition;
	}

	public boolean isPagePosition(int pagePosition)
	{
		// -1 stands for "no page", so it never matches, even when this view's own position is -1.
		return pagePosition != -1 && pagePosition == this.pagePosition;
	}
}
