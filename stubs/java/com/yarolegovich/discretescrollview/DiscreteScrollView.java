/*
 * Stand-in for the discrete-scrollview library (com.yarolegovich:discrete-scrollview), which no
 * registry here serves: only the members the app calls. A horizontal RecyclerView carousel that
 * centres its items, snaps to one, scales them through an item transformer and reports the
 * centred item.
 */
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;

import java.util.ArrayList;
import java.util.List;

public class DiscreteScrollView extends RecyclerView {

	public interface OnItemChangedListener<T extends ViewHolder> {
		void onCurrentItemChanged(@Nullable T viewHolder, int adapterPosition);
	}

	private final List<OnItemChangedListener<ViewHolder>> itemChangedListeners = new ArrayList<>();
	private DiscreteScrollItemTransformer itemTransformer = null;
	private boolean slideOnFling = false;
	private int slideOnFlingThreshold = 2100;
	private int currentItem = 0;
	private int notifiedItem = NO_POSITION;

	public DiscreteScrollView(@NonNull Context context) {
		this(context, null);
	}

	public DiscreteScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DiscreteScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Horizontal only here, unlike the library, which also takes a vertical orientation
		// through setOrientation.
		final LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
		setLayoutManager(layoutManager);
		setClipToPadding(false);
		new LinearSnapHelper() {
			@Override
			public int findTargetSnapPosition(LayoutManager lm, int velocityX, int velocityY) {
				int target = super.findTargetSnapPosition(lm, velocityX, velocityY);
				// Without slide on fling, or below the threshold, a fling moves one item at most.
				if (target != NO_POSITION && (!slideOnFling || Math.abs(velocityX) < slideOnFlingThreshold)) {
					target = Math.max(currentItem - 1, Math.min(currentItem + 1, target));
				}
				return target;
			}
		}.attachToRecyclerView(this);
	}

	public void setItemTransformer(DiscreteScrollItemTransformer transformer) {
		itemTransformer = transformer;
		applyItemTransformation();
	}

	public void setSlideOnFling(boolean result) {
		slideOnFling = result;
	}

	public void setSlideOnFlingThreshold(int threshold) {
		slideOnFlingThreshold = threshold;
	}

	public void setOffscreenItems(int items) {
		// Only sizes the view cache here, unlike the library, which has its layout manager lay out
		// that many extra items beyond the visible ones.
		setItemViewCacheSize(items);
	}

	public void setOverScrollEnabled(boolean overScrollEnabled) {
		setOverScrollMode(overScrollEnabled ? OVER_SCROLL_ALWAYS : OVER_SCROLL_NEVER);
	}

	@SuppressWarnings("unchecked")
	public void addOnItemChangedListener(@NonNull OnItemChangedListener<?> listener) {
		itemChangedListeners.add((OnItemChangedListener<ViewHolder>) listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Side padding lets the first and the last item reach the centre.
		View child = getChildCount() > 0 ? getChildAt(0) : null;
		if (child != null) {
			int padding = Math.max(0, (getWidth() - child.getWidth()) / 2);
			if (padding != getPaddingLeft() || padding != getPaddingRight()) {
				post(() -> setPadding(padding, getPaddingTop(), padding, getPaddingBottom()));
			}
		}
		applyItemTransformation();
		if (getScrollState() == SCROLL_STATE_IDLE) updateCurrentItem();
	}

	@Override
	public void onScrolled(int dx, int dy) {
		super.onScrolled(dx, dy);
		applyItemTransformation();
	}

	@Override
	public void onScrollStateChanged(int state) {
		super.onScrollStateChanged(state);
		if (state == SCROLL_STATE_IDLE) updateCurrentItem();
	}

	/** The centred item becomes the current one; listeners hear of each change. */
	private void updateCurrentItem() {
		View centred = findCentredChild();
		Adapter<?> adapter = getAdapter();
		if (centred == null || adapter == null || adapter.getItemCount() == 0) {
			notifiedItem = NO_POSITION;
			return;
		}
		int position = getChildAdapterPosition(centred);
		if (position == NO_POSITION) return;
		currentItem = position;
		if (position != notifiedItem) {
			notifiedItem = position;
			ViewHolder holder = getChildViewHolder(centred);
			for (OnItemChangedListener<ViewHolder> listener : new ArrayList<>(itemChangedListeners)) {
				listener.onCurrentItemChanged(holder, position);
			}
		}
	}

	@Nullable
	private View findCentredChild() {
		View centred = null;
		float distance = Float.MAX_VALUE;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			float d = Math.abs(childOffset(child));
			if (d < distance) {
				distance = d;
				centred = child;
			}
		}
		return centred;
	}

	/** The child's distance from the centre, in child widths: 0 centred, -1 one item to the left. */
	private float childOffset(View child) {
		float center = getWidth() / 2f;
		float childCenter = (child.getLeft() + child.getRight()) / 2f;
		return child.getWidth() == 0 ? 0 : (childCenter - center) / child.getWidth();
	}

	private void applyItemTransformation() {
		if (itemTransformer == null) return;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			itemTransformer.transformItem(child, Math.max(-1f, Math.min(1f, childOffset(child))));
		}
	}
}
