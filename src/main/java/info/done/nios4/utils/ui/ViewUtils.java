/*
 * Maps true to VISIBLE and false to GONE, freeing the hidden view's space.
 */
package info.done.nios4.utils.ui;

import android.view.View;

public class ViewUtils {
	public static void setVisibility(View view, boolean visible) {
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
