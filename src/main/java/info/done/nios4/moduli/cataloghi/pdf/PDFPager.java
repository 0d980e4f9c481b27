/*
 * Shows catalogue PDFs in a ViewPager, one or two pages per screen, choosing a single- or
 * double-page adapter at load time. Pager positions and PDF page numbers are translated through
 * the adapter. Events go to a PDFPagerEventsListener: page changes, suspending the overlay while
 * the user swipes, and resuming and redrawing it when scrolling settles on a rendered page.
 * Selecting a position resets zoom and panning on the other loaded pages. loadPDF must be called
 * before any method that reaches the adapter.
 */
package info.done.nios4.moduli.cataloghi.pdf;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SizeF;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import info.done.nios4.moduli.cataloghi.CatalogoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PDFPager extends ViewPager {
    public static final String TAG = "PDF-VIEW-PAGER";
    public static final boolean LOG = false;

    /**
     * Keeps two positions on each side alive, so neighbouring pages start loading before they are
     * swiped to.
     */
    protected static final int OFFSCREEN_PAGE_LIMIT = 2;

    protected PDFPagerAdapter adapter;
    protected PDFPagerEventsListener eventsListener = null;
    protected boolean doublePage;

    /**
     * Holds the last reported scroll state. The adapter reads it to redraw the overlay only when
     * the pager is idle.
     */
    private int pageScrollState = SCROLL_STATE_IDLE;

    public PDFPager(Context context) {
        super(context);
        setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT);
    }

    public PDFPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT);
    }

    /**
     * Builds the adapter for the chosen page mode and registers a listener that routes selection
     * and scroll-state changes to the methods below. Calling it again replaces both the adapter
     * and the listener.
     */
    public void loadPDF(List<String> pdfs, boolean double_page, CatalogoActivity activity) {
        doublePage = double_page;
        if (doublePage) adapter = new PDFPagerAdapterDouble(pdfs, activity, this);
        else adapter = new PDFPagerAdapter(pdfs, activity, this);
        setAdapter(adapter);
        final PDFPager self = this;
        setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                self.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                self.onPageScrollStateChanged(state);
            }
        });
    }

    public void loadPDFFiles(List<File> pdfs, boolean double_page, CatalogoActivity activity) {
        List<String> pdfs_paths_list = new ArrayList<String>();
        // Null files are kept as null paths so positions stay aligned. The adapter never treats a
        // null path as ready.
        for (File f : pdfs) pdfs_paths_list.add((f != null) ? f.getAbsolutePath() : null);
        loadPDF(pdfs_paths_list, double_page, activity);
    }

    public boolean isDoublePage() {
        return doublePage;
    }

    public void setCurrentPDFPage(int new_page) {
        new_page = Math.max(0, new_page);
        // In double-page mode the page number is turned into the position of the spread that
        // contains it.
        if (doublePage) new_page = PDFPagerAdapterDouble.getPositionFromPage(new_page);
        setCurrentItem(new_page);
        // Called directly so the reset and the page-change event also happen when the position is
        // unchanged, a case where ViewPager sends no selection event.
        onPageSelected(new_page);
        if (eventsListener != null) {
            int[] pages = adapter.getPagesFromPosition(new_page);
            Boolean rendered = adapter.renderedPDFViews.get(new_page);
            // The overlay is resumed and redrawn here only if the page is already rendered.
            // Otherwise the adapter's onRendered callback does it later.
            if ((rendered != null) && rendered) {
                RectF[] rects = adapter.getPagesRectsFromPosition(new_page);
                eventsListener.onPDFPageResumeOverlay(pages[0], pages[1]);
                eventsListener.onPDFPageRedrawOverlay(pages[0], pages[1], rects[0], rects[1]);
            }
        }
    }

    public int[] getCurrentPDFPages() {
        return adapter.getPagesFromPosition(getCurrentItem());
    }

    public SizeF getPDFPageSize(int pdf_page) {
        int[] pages = getCurrentPDFPages();
        // Index 0 or 1 picks the left or right page of the current spread. Returns null when the
        // page is not on screen.
        for (int i = 0; i < pages.length; i++) if (pages[i] == pdf_page) return adapter.getPagesSizesFromPosition(getCurrentItem())[i];
        return null;
    }

    public RectF getPDFPageRect(int pdf_page) {
        int[] pages = getCurrentPDFPages();
        for (int i = 0; i < pages.length; i++) if (pages[i] == pdf_page) return adapter.getPagesRectsFromPosition(getCurrentItem())[i];
        return null;
    }

    public PDFView getCurrentPDFView() {
        // May be null while the current page is still waiting for its file or failed to load.
        return adapter.loadedPDFViews.get(getCurrentItem());
    }

    /**
     * Every loaded page other than the selected one goes back to its minimum scale and zero
     * panning, so returning to it shows the whole page.
     */
    protected void onPageSelected(int position) {
        for (Map.Entry<Integer, PDFView> entry : adapter.loadedPDFViews.entrySet()) {
            PDFView pdf = entry.getValue();
            if (pdf == null) continue;
            if (entry.getKey() == position) continue;
            pdf.setScale(pdf.getMinScale());
            pdf.setPanning(0, 0);
        }
        if (eventsListener != null) {
            int[] pages = adapter.getPagesFromPosition(position);
            eventsListener.onPDFPageChanged(pages[0], pages[1]);
        }
    }

    /**
     * Dragging and settling suspend the overlay. Idle resumes and redraws it for the current
     * position, but only once that page is rendered, as in setCurrentPDFPage.
     */
    protected void onPageScrollStateChanged(int state) {
        pageScrollState = state;
        switch (state) {
            case SCROLL_STATE_DRAGGING:
            case SCROLL_STATE_SETTLING: {
                if (eventsListener != null) eventsListener.onPDFPageSuspendOverlay();
                break;
            }
            case SCROLL_STATE_IDLE: {
                if (eventsListener != null) {
                    int position = getCurrentItem();
                    int[] pages = adapter.getPagesFromPosition(position);
                    Boolean rendered = adapter.renderedPDFViews.get(position);
                    if ((rendered != null) && rendered) {
                        RectF[] rects = adapter.getPagesRectsFromPosition(position);
                        eventsListener.onPDFPageResumeOverlay(pages[0], pages[1]);
                        eventsListener.onPDFPageRedrawOverlay(pages[0], pages[1], rects[0], rects[1]);
                    }
                }
                break;
            }
        }
    }

    public int getPageScrollState() {
        return pageScrollState;
    }

    public void setOnPDFPagerEventsListener(PDFPagerEventsListener listener) {
        eventsListener = listener;
    }

    public PDFPagerEventsListener getOnPDFPagerEventsListener() {
        return eventsListener;
    }

    public void setError() {
        adapter.setError();
    }

    public void free() {
        adapter.free();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An IllegalArgumentException from the base handling is caught, and the event is reported
        // as not handled.
        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
}
