/*
 * Supplies the pager's pages, one PDF path per position. Each page starts as a progress layout
 * tagged with its position. A Timer for that position checks every FILE_CHECK_INTERVAL ms until
 * the file exists or setError flags a download failure, then swaps in a PDFView or an error layout
 * on the UI thread. Three maps keyed by position hold the shared state: loaded views, rendered
 * flags and timers. destroyItem removes a position's entries, and free cancels the timers and
 * frees the views. Here position and page number are the same, and the page-mapping methods return
 * a -1 second page.
 */
package info.done.nios4.moduli.cataloghi.pdf;

import android.content.Context;
import android.graphics.RectF;
import android.util.SizeF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import info.done.nios4.R;
import info.done.nios4.moduli.cataloghi.CatalogoActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PDFPagerAdapter extends PagerAdapter {
    public static final String TAG = "PDF-VIEW-PAGER";
    public static final boolean LOG = false;

    /**
     * Milliseconds between file checks, used as the Timer period.
     */
    protected static final int FILE_CHECK_INTERVAL = 2000;

    /**
     * Set by setError and read on timer threads and in showError. Once true, a page whose file is
     * still absent stops polling and shows the error layout.
     */
    protected boolean downloadError = false;
    protected CatalogoActivity activity;
    protected PDFPager targetPager;
    protected List<String> pdfs;
    /**
     * A null entry means the position is instantiated but its PDFView is not created yet.
     */
    protected Map<Integer, PDFView> loadedPDFViews;
    protected Map<Integer, Timer> runningTimers;
    protected Map<Integer, Boolean> renderedPDFViews;

    protected float maxScale;
    protected float doubleTapScale;

    public PDFPagerAdapter(List<String> pdfs, CatalogoActivity activity, PDFPager target_pager) {
        this.activity = activity;
        this.targetPager = target_pager;
        this.pdfs = pdfs;
        loadedPDFViews = new HashMap<Integer, PDFView>();
        renderedPDFViews = new HashMap<Integer, Boolean>();
        runningTimers = new HashMap<Integer, Timer>();
        // Zoom limits come from string resources, and Float.parseFloat throws
        // NumberFormatException on non-numeric text.
        maxScale = Float.parseFloat(activity.getString(R.string.pdf_view_zoom_max));
        doubleTapScale = Float.parseFloat(activity.getString(R.string.pdf_view_zoom_doubletap));
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final PDFPagerAdapter self = this;

        // Each instantiation gets its own Timer. With a first delay of 0, the first check runs at
        // once on the timer's thread.
        Timer timer = new Timer();
        runningTimers.put(position, timer);
        loadedPDFViews.put(position, null);
        renderedPDFViews.put(position, false);
        // polls until the PDF file is on disk or the download has failed
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Timer my_timer = runningTimers.get(position);
                // destroyItem sets the entry to null, so a tick racing with it does nothing.
                if (my_timer == null) return; // too late
                boolean is_ready = checkPDFFile(position);
                if (is_ready || downloadError) {
                    my_timer.cancel();
                    my_timer.purge();
                    // A null entry marks this position's polling as stopped.
                    runningTimers.put(position, null);
                }
                // Loading and error views touch the view tree, so they run on the UI thread, and
                // only if destroyItem has not removed the page meanwhile.
                if (is_ready) activity.runOnUiThread(() -> { if (container.findViewWithTag(position) != null) self.loadPDF(position, container); });
                if ((!is_ready) && downloadError) activity.runOnUiThread(() -> { if (container.findViewWithTag(position) != null) self.showError(position, container); });
            }
        }, 0, FILE_CHECK_INTERVAL);

        ViewGroup spinner = addProgressIndicator(container);
        // The tag lets the later callbacks find this page's layout and add the PDFView or error
        // view into it.
        spinner.setTag(position);
        return spinner;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is removed first, so pending UI-thread callbacks that look up the tag find
        // nothing and skip their work.
        container.removeView((View) object);
        Timer timer = runningTimers.get(position);
        if (timer != null) {
            timer.cancel();
            timer.purge();
            runningTimers.put(position, null);
        }
        PDFView pdf = loadedPDFViews.get(position);
        loadedPDFViews.remove(position);
        renderedPDFViews.remove(position);
        if (pdf != null) pdf.free();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public int[] getPagesFromPosition(int position) {
        // -1 means this position has no second page.
        return new int[]{position, -1};
    }

    public SizeF[] getPagesSizesFromPosition(int position) {
        PDFView pdf = loadedPDFViews.get(position);
        // Reports a 0x0 size until the PDFView is loaded. The second entry is always null.
        return new SizeF[]{(pdf != null) ? pdf.getPageSize() : new SizeF(0, 0), null};
    }

    public RectF[] getPagesRectsFromPosition(int position) {
        PDFView pdf = loadedPDFViews.get(position);
        return new RectF[]{(pdf != null) ? pdf.getPagePositionRect() : new RectF(), null};
    }

    @Override
    public int getCount() {
        return pdfs.size();
    }

    protected boolean checkPDFFile(int position) {
        String pdf = pdfs.get(position);
        // A null path is never ready, so that position keeps polling until setError is called.
        return (pdf != null) && (new File(pdf).exists());
    }

    protected void loadPDF(final int position, final ViewGroup container) {
        try {
            // The position, as a string, is passed as the view's identifier.
            PDFView pdf = new PDFView(pdfs.get(position), activity, String.valueOf(position), maxScale, doubleTapScale);
            pdf.setOnEventsListener(new PDFViewEventsListenerHelper(targetPager.eventsListener) {
                @Override
                public void onRendered() {
                    // Marks the page as rendered so the pager can redraw its overlay. The progress
                    // bar changes are posted so they run on the UI thread, if the page is still there.
                    renderedPDFViews.put(position, true);
                    container.post(() -> {
                        View view = container.findViewWithTag(position);
                        if (view != null) {
                            view.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
                            view.findViewById(R.id.progressBar2).setVisibility(View.INVISIBLE);
                        }
                    });
                    if ((targetPager.getCurrentItem() == position) && (targetPager.getPageScrollState() == PDFPager.SCROLL_STATE_IDLE)) {
                        resumeOverlay();
                    }
                }

                @Override
                public void onSingleTap(int position_ui, float x, float y) {
                    if (targetPager.eventsListener != null) targetPager.eventsListener.onPDFPageSingleTap(position, x, y);
                }

                @Override
                public void onLongPress(int position_ui, float x, float y) {
                    if (targetPager.eventsListener != null) targetPager.eventsListener.onPDFPageLongPress(position, x, y);
                }

                @Override
                public void onScaleEnd(int position_ui, float x, float y) {
                    super.onScaleEnd(position_ui, x, y);
                    if (targetPager.eventsListener != null) {
                        // Maps the scale onto 0 to 1. For example, with min 1 and max 3, scale 1
                        // gives 0 and scale 2 gives 0.5.
                        float zoom_level = (pdf.getScale() - pdf.getMinScale()) / (pdf.getMaxScale() - pdf.getMinScale());
                        targetPager.eventsListener.onPDFPageZoom(position, x, y, zoom_level);
                    }
                }

                @Override
                public int[] getPages() {
                    return new int[]{position, -1};
                }

                @Override
                public RectF[] getRects() {
                    return new RectF[]{pdf.getPagePositionRect(), null};
                }
            });
            ((ViewGroup) container.findViewWithTag(position)).addView(pdf);
            loadedPDFViews.put(position, pdf);
        } catch (IOException ex) {
            // An IOException while creating the view shows the error layout in place of the page.
            showError(position, container);
        }
    }

    public void setError() {
        downloadError = true;
    }

    /**
     * Both texts show the download message after setError, and the generic one otherwise, such as
     * after an IOException while opening.
     */
    protected void showError(int position, ViewGroup container) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup error_scroller = (ViewGroup) inflater.inflate(R.layout.pdf_pager_error, container, false);
        ((TextView) error_scroller.findViewById(R.id.error1_text)).setText(downloadError ? R.string.EDITOR_FILE_DOWNLOAD_ERROR : R.string.GENERIC_ERROR);
        ((TextView) error_scroller.findViewById(R.id.error2_text)).setText(!downloadError ? R.string.GENERIC_ERROR : R.string.EDITOR_FILE_DOWNLOAD_ERROR);
        ((ViewGroup) container.findViewWithTag(position)).removeAllViews();
        ((ViewGroup) container.findViewWithTag(position)).addView(error_scroller);
    }

    protected ViewGroup addProgressIndicator(ViewGroup container) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching and then added by hand, so the method returns the inflated
        // layout itself rather than the container.
        ViewGroup spinner = (ViewGroup) inflater.inflate(R.layout.pdf_pager_spinner, container, false);
        container.addView(spinner);
        return spinner;
    }

    /**
     * Cancels each timer still running and frees each loaded view. The maps themselves are left as
     * they are.
     */
    public void free() {
        for (Timer timer : runningTimers.values()) {
            if (timer == null) continue;
            timer.cancel();
            timer.purge();
        }
        for (PDFView pdf : loadedPDFViews.values()) {
            if (pdf == null) continue;
            pdf.free();
        }
    }
}
