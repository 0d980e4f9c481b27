/*
 * Stand-in for the discrete-scrollview library (see DiscreteScrollView): the item transformer.
 */
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public interface DiscreteScrollItemTransformer {
	/** position: 0 for the centred item, -1 and 1 one item (or more) to the left and right. */
	void transformItem(View item, float position);
}
