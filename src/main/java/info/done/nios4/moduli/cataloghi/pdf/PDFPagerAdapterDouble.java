/*
 * Shows catalogue pages two at a time, one file path per page, as a two-page spread for each pager
 * position. Position 0 holds only page 0 on the right, and each later position p holds pages 2p-1
 * and 2p. getPageFromPosition and getPositionFromPage convert between the two numberings. For each
 * position loadPDF builds a PDFViewDouble from up to two paths and stores it in loadedPDFViews,
 * where the size and rect getters read it back. Its listener turns a left or right side offset
 * into an absolute page index for the pager's listener, or -1 when that side has no page.
 */
package info.done.nios4.moduli.cataloghi.pdf;

import android.graphics.RectF;
import android.util.SizeF;
import android.view.View;
import android.view.ViewGroup;

import info.done.nios4.R;
import info.done.nios4.moduli.cataloghi.CatalogoActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PDFPagerAdapterDouble extends PDFPagerAdapter {

	public PDFPagerAdapterDouble(List<String> pdfs, CatalogoActivity activity, PDFPager targetPager) {
		super(pdfs, activity, targetPager);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		// The base call creates the page view, which is then found by its position tag. Each
		// progress bar is shown only on a side that actually has a page.
		Object o = super.instantiateItem(container, position);
		List<String> pdfs = getPDFPaths(position);

		container.findViewWithTag(position).findViewById(R.id.progressBar1).setVisibility(pdfs.get(0) == null ? View.INVISIBLE : View.VISIBLE);
		container.findViewWithTag(position).findViewById(R.id.progressBar2).setVisibility(pdfs.get(1) == null ? View.INVISIBLE : View.VISIBLE);

		return o;
	}

	//paths of the left and right page shown at a position (null where there is no page)
	public List<String> getPDFPaths(int position) {
		// Example: position 0 gives page -1, so the result is [null, pdfs[0]]. On the last spread
		// of an even-length list the right slot falls past the end and is null.
		List<String> pdfs = new ArrayList<>(2);
		int page = getPageFromPosition(position);
		pdfs.add(page >= 0 && page < this.pdfs.size() ? this.pdfs.get(page) : null);
		pdfs.add(++page >= 0 && page < this.pdfs.size() ? this.pdfs.get(page) : null);
		return pdfs;
	}

	@Override
	public int getCount() {
		// Base count N becomes (N+1)/2 rounded up, which leaves room for the lone first page. For
		// example, N=5 gives 3 positions: (-, 0), (1, 2), (3, 4).
		return (int)Math.ceil((double)(super.getCount() + 1) / 2.0);
	}

	@Override
	public int[] getPagesFromPosition(int position) {
		int[] pages = new int[2];
		int page = getPageFromPosition(position);
		// -1 marks an empty side. Only the left side can be negative, which happens at position 0,
		// and only the right side can run past the list.
		pages[0] = page < 0 ? -1 : page;
		pages[1] = ++page < pdfs.size() ? page : -1;
		return pages;
	}

	@Override
	public SizeF[] getPagesSizesFromPosition(int position) {
		PDFViewDouble pdfView;
		// Before the view for this position has been loaded, two zero sizes are returned rather
		// than null.
		if ((pdfView = (PDFViewDouble)loadedPDFViews.get(position)) != null)
			return pdfView.getPagesSizes();
		else
			return new SizeF[]{new SizeF(0f, 0f), new SizeF(0f, 0f)};
	}

	@Override
	public RectF[] getPagesRectsFromPosition(int position) {
		PDFViewDouble pdfView;
		if ((pdfView = (PDFViewDouble)loadedPDFViews.get(position)) != null)
			return pdfView.getPagesPositionRects();
		else
			return new RectF[] { new RectF(), new RectF() };
	}

	public static int getPageFromPosition(int position) {
		// Left-hand page index of a spread: position 0 gives -1, position 1 gives 1, position 2
		// gives 3.
		return  (position * 2) - 1;
	}

	/**
	 * Inverse mapping: pages 0, 1, 2, 3 map to positions 0, 1, 1, 2, so both pages of a spread
	 * land on the same position.
	 */
	public static int getPositionFromPage(int page) { return (int)Math.floor((double)(page+1) / 2.0); }

	@Override
	protected boolean checkPDFFile(int position) {
		List<String> pdfs = getPDFPaths(position);
		// A side with no page counts as present, so only paths that really exist are checked on
		// disk.
		return (pdfs.get(0) == null || new File(pdfs.get(0)).exists()) && (pdfs.get(1) == null || new File(pdfs.get(1)).exists());
	}

	@Override
	protected void loadPDF(final int position, final ViewGroup container) {

		List<String> pdfs = getPDFPaths(position);
		String pdf1 = pdfs.get(0);
		String pdf2 = pdfs.get(1);
		final int page = getPageFromPosition(position);

		String pageLabel = "";
		// The label is built from the 0-based indices, giving "1-2" for position 1 and just "0"
		// for position 0.
		if (pdf1 != null) pageLabel += String.valueOf(page);
		if (pdf1 != null && pdf2 != null) pageLabel += "-";
		if (pdf2 != null) pageLabel += String.valueOf(page+1);

		try {
			final PDFViewDouble pdf = new PDFViewDouble(pdf1, pdf2, activity, pageLabel, maxScale, doubleTapScale);

			pdf.setOnEventsListener(new PDFViewEventsListenerHelper(targetPager.eventsListener) {

				@Override
				public void onRendered() {
					renderedPDFViews.put(position, true);
					// The progress bars are changed through container.post so the view update runs
					// on the UI thread. The tagged view may already be gone by then, hence the
					// null checks.
					container.post(() -> {
						View view = container.findViewWithTag(position);
						if (view != null) view.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
						if (view != null) view.findViewById(R.id.progressBar2).setVisibility(View.INVISIBLE);
					});
					// The overlay is resumed only when this spread is the current one and the
					// pager is not scrolling. A spread that finishes rendering off screen leaves
					// the overlay alone.
					if (targetPager.getCurrentItem() == position && targetPager.getPageScrollState() == PDFPager.SCROLL_STATE_IDLE)
						resumeOverlay();
				}

				@Override
				public void onSingleTap(int which, float x, float y) {

					if (targetPager.eventsListener == null) return;

					// which is added to the left page index, so a tap on the right side of
					// position 1 reports page 2. On position 0 the left side gives -1.
					int p = page + which;
					if (p < 0 || p >= PDFPagerAdapterDouble.this.pdfs.size()) p = -1;
					targetPager.eventsListener.onPDFPageSingleTap(p, x, y);
				}

				@Override
				public void onLongPress(int which, float x, float y) {

					if (targetPager.eventsListener == null) return;

					int p = page + which;
					if (p < 0 || p >= PDFPagerAdapterDouble.this.pdfs.size()) p = -1;
					targetPager.eventsListener.onPDFPageLongPress(p, x, y);
				}

				@Override
				public void onScaleEnd(int which, float x, float y) {

					super.onScaleEnd(which, x, y);

					if (targetPager.eventsListener == null) return;

					int p = page + which;
					// A zoom on an empty side sends no event, unlike taps, which report -1.
					if (p < 0 || p >= PDFPagerAdapterDouble.this.pdfs.size()) return;
					// Normalises the zoom to 0..1 between min and max scale. For example, min 1,
					// max 5 and scale 3 give 0.5.
					float s = (pdf.getScale() - pdf.getMinScale()) / (pdf.getMaxScale() - pdf.getMinScale());
					targetPager.eventsListener.onPDFPageZoom(p, x, y, s);
				}

				@Override
				public int[] getPages() {
					return new int[]{pdf1 == null ? -1 : page, pdf2 == null ? -1 : page+1};
				}

				@Override
				public RectF[] getRects() {
					return pdf.getPagesPositionRects();
				}

			});

			((ViewGroup)container.findViewWithTag(position)).addView(pdf);
			// Registering the view here makes it visible to getPagesSizesFromPosition and
			// getPagesRectsFromPosition.
			loadedPDFViews.put(position, pdf);
		} catch (IOException e) {
			showError(position, container);
		}
	}

	@Override
	protected void showError(int position, ViewGroup container) {
		super.showError(position, container);
		List<String> pdfs = getPDFPaths(position);
		// As with the progress bars, an error marker is shown only on a side that has a page.
		container.findViewWithTag(position).findViewById(R.id.error1).setVisibility(pdfs.get(0) == null ? View.INVISIBLE : View.VISIBLE);
		container.findViewWithTag(position).findViewById(R.id.error2).setVisibility(pdfs.get(1) == null ? View.INVISIBLE : View.VISIBLE);
	}
}
