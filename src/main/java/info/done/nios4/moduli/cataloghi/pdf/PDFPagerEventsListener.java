/*
 * Callbacks a pager sends to its host. true_page is an absolute page index, and the double adapter
 * passes -1 for taps or presses on an empty side.
 */
package info.done.nios4.moduli.cataloghi.pdf;

import android.graphics.RectF;

public interface PDFPagerEventsListener {

	void onPDFPageChanged(int true_page, int position);

	void onPDFPageSingleTap(int true_page, float x, float y);

	void onPDFPageLongPress(int true_page, float x, float y);

	void onPDFPageZoom(int true_page, float x, float y, float p);

	void onPDFPageRedrawOverlay(int true_page, int position, RectF pageRect, RectF overlayRect);

	void onPDFPageSuspendOverlay();

	void onPDFPageResumeOverlay(int true_page, int position);
}
