/*
 * Stand-in for the discrete-scrollview library (see DiscreteScrollView): scales items from
 * maxScale at the centre down to minScale one item away.
 */
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public class ScaleTransformer implements DiscreteScrollItemTransformer {

	private float maxScale = 1f;
	private float minScale = 0.8f;

	@Override
	public void transformItem(View item, float position) {
		// The pivot is always the centre here, unlike the library, whose builder lets each axis
		// pivot be set.
		item.setPivotX(item.getWidth() / 2f);
		item.setPivotY(item.getHeight() / 2f);
		float scale = maxScale - (maxScale - minScale) * Math.abs(position);
		item.setScaleX(scale);
		item.setScaleY(scale);
	}

	public static class Builder {
		private final ScaleTransformer transformer = new ScaleTransformer();

		public Builder setMaxScale(float scale) {
			transformer.maxScale = scale;
			return this;
		}

		public Builder setMinScale(float scale) {
			transformer.minScale = scale;
			return this;
		}

		public ScaleTransformer build() {
			return transformer;
		}
	}
}
