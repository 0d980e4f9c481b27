/*
 * Partial listener that keeps an overlay in step with the PDF view: a scale gesture suspends the
 * overlay, its end resumes and redraws it, and panning redraws it in place. Subclasses supply the
 * two page numbers and screen rectangles, and still implement onRendered, onSingleTap and
 * onLongPress. A null pagerListener makes resume, suspend and panning do nothing.
 */
package info.done.nios4.moduli.cataloghi.pdf;

import android.graphics.RectF;

public abstract class PDFViewEventsListenerHelper implements PDFViewEventsListener {

    protected PDFPagerEventsListener pagerListener;

    public PDFViewEventsListenerHelper(PDFPagerEventsListener pagerListener) {
        this.pagerListener = pagerListener;
    }

    public void resumeOverlay() {
        if (pagerListener == null) return;
        // getPages and getRects must each return at least two entries, read as the left and right
        // page.
        int[] pages = getPages();
        RectF[] rects = getRects();
        pagerListener.onPDFPageResumeOverlay(pages[0], pages[1]);
        pagerListener.onPDFPageRedrawOverlay(pages[0], pages[1], rects[0], rects[1]);
    }

    public void suspendOverlay() {
        if (pagerListener == null) return;
        pagerListener.onPDFPageSuspendOverlay();
    }

    public void redrawOverlay() {
        int[] pages = getPages();
        RectF[] rects = getRects();
        pagerListener.onPDFPageRedrawOverlay(pages[0], pages[1], rects[0], rects[1]);
    }

    public void onPanningStart() {

    }

    public void onPanningEnd() {

    }

    public void onScaleStart() {
        suspendOverlay();
    }

    public void onScaleEnd(int pageIndex, float pageX, float pageY) {
        resumeOverlay();
    }

    public void onPanning() {
        if (pagerListener == null) return;
        redrawOverlay();
    }

    public abstract int[] getPages();
    public abstract RectF[] getRects();

}
