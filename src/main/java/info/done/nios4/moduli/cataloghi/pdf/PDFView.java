/*
 * Displays one page of a PdfRenderer with zoom and pan, using two kinds of bitmap. renderBuffer
 * draws a low-resolution, aspect-fitted image once, and onDraw stretches it to the current scale
 * and pan. render draws a viewport-sized buffer at the exact scale and pan, and onDraw uses it
 * only while no scale or pan change has happened since. All instances share one static
 * single-thread executor, so rendering, buffer resets and freeing run in submission order.
 * onSizeChanged sets the viewport and fits the page before any rendering; free ends the view's use
 * and releases its bitmaps and any document it opened.
 */
package info.done.nios4.moduli.cataloghi.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.SizeF;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * PDFView
 * displays a PDF page
 * handles buffering separate thread
 */

public class PDFView extends View {

	public final static boolean LOG = false;
	public final static String TAG = "PDFVIEW";

	//opengl canvas max size (horizontal and vertical)
	protected final static int OPENGL_MAX = 1280;
	/**
	 * Delay in milliseconds before retrying a render that ran out of memory.
	 */
	protected final static int IMAGE_RENDERING_RETRY_DELAY = 500;

	/**
	 * Static and shared by every PDFView, so only one page renders at a time across all views.
	 */
	protected static ExecutorService bufferThread;
	protected PdfRenderer document;
	//page size in pt (1/72inch) at scale 1.0
	protected float pageWidth = 0;
	protected float pageHeight = 0;
	//page number in pdf file (starts from 0)
	protected int pageIndex;
	//page id
	protected String pageId;
	//display size
	protected int viewportWidth = 0;
	protected int viewportHeight = 0;
	//scale
	protected float scale = 1f;
	protected float panX = 0f;
	protected float panY = 0f;
	protected float minScale = Float.MIN_VALUE;
	protected float maxScale = Float.MAX_VALUE;
	protected float maxScaleOriginal = Float.MAX_VALUE;
	protected float minPanX = Float.MIN_VALUE;
	protected float minPanY = Float.MIN_VALUE;
	protected float maxPanX = Float.MAX_VALUE;
	protected float maxPanY = Float.MAX_VALUE;
	//zoom scale on double tap
	protected float doubleTapScale = Float.MAX_VALUE;
	protected float doubleTapScaleOriginal = Float.MAX_VALUE;
	//bitmap to draw
	protected Bitmap image;
	protected Rect imageSrc;
	protected RectF imageDst;
	protected Bitmap buffer;
	/**
	 * Generation counters: bufferQueueCurrent is bumped on each scale or pan change, and
	 * bufferQueue records the generation the buffer was drawn for. The buffer is shown only while
	 * the two are equal.
	 */
	protected long bufferQueue = 0;
	protected long bufferQueueCurrent = 0;
	//image ready (shown)
	protected boolean imageReady = false;
	//file descriptor
	protected ParcelFileDescriptor fileDescriptor = null;
	//document and filedescriptor ownership
	protected boolean createdDocumentAndFileDescriptor = false;
	//freed (cannot be used anymore)
	protected boolean freed = false;
	//events listener
	protected PDFViewEventsListener eventsListener = null;

	public PDFView(Context context) {

		super(context);
	}

	public PDFView(PdfRenderer document, int pageIndex, Context context, String pageId) {
		this(document, pageIndex, context, pageId, Float.MAX_VALUE, Float.MAX_VALUE);
	}

	public PDFView(String pdfPath, Context context, String pageId) throws IOException {
		this(pdfPath, context, pageId, Float.MAX_VALUE, Float.MAX_VALUE);
	}


	public PDFView(PdfRenderer document, int pageIndex, Context context, String pageId, float maxScale, float doubleTapScale) {
		this(context);
		loadPDF(document, pageIndex, context, pageId, maxScale, doubleTapScale);
	}

	public PDFView(String pdfPath, Context context, String pageId, float maxScale, float doubleTapScale) throws IOException {
		this(context);
		// Only this constructor opens the file itself, so free closes the document and descriptor
		// only for views built from a path.
		createdDocumentAndFileDescriptor = true;
		fileDescriptor = ParcelFileDescriptor.open(new File(pdfPath), ParcelFileDescriptor.MODE_READ_ONLY);
		try {
			loadPDF(new PdfRenderer(fileDescriptor), 0, context, pageId, maxScale, doubleTapScale);
		} catch (IOException e) {
			// If PdfRenderer cannot be built, the descriptor is closed before rethrowing so it
			// does not leak.
			fileDescriptor.close();
			throw e;
		}
	}

	private void loadPDF (PdfRenderer document, int pageIndex, Context context, String pageId, float maxScale, float doubleTapScale) {

		this.document = document;
		this.pageIndex = pageIndex;
		this.pageId = pageId;
		this.maxScale = maxScale;
		this.maxScaleOriginal = maxScale;
		this.doubleTapScale = doubleTapScale;
		this.doubleTapScaleOriginal = doubleTapScale;

		// The page is opened only to read its size and is closed at once, because PdfRenderer
		// allows one open page at a time and rendering reopens it later.
		PdfRenderer.Page page = document.openPage(pageIndex);
		pageWidth = page.getWidth();
		pageHeight = page.getHeight();
		page.close();

		if (bufferThread == null)
			bufferThread = Executors.newSingleThreadExecutor();

		setOnTouchListener(new PDFViewTouchListener(this, context));
	}

	public void setScale (float scale) {

		// Clamps to the range set in onSizeChanged. Pan is not re-clamped here; callers set it
		// afterwards.
		scale = Math.min(Math.max(scale, minScale), maxScale);
		this.scale = scale;

		// Example with a 1000-pixel-wide viewport: a page 1200 wide at this scale gives minPanX
		// -200 and maxPanX 0. A page 800 wide gives minPanX 200 and maxPanX 100, so setPanning
		// always clamps x to 100, which centres the page.
		this.minPanX = viewportWidth - (pageWidth * scale);
		this.minPanY = viewportHeight - (pageHeight * scale);
		this.maxPanX = Math.max(this.minPanX / 2, 0);
		this.maxPanY = Math.max(this.minPanY / 2, 0);

		// Bumping the generation discards any pending exact buffer, so onDraw falls back to the
		// stretched image until a newer render completes.
		bufferQueueCurrent++;
		postInvalidate();
	}

	public void setPanning (float panX, float panY) {

		panX = Math.min(Math.max(panX, minPanX), maxPanX);
		panY = Math.min(Math.max(panY, minPanY), maxPanY);

		// The generation is bumped only on a real change, so a clamped drag against an edge keeps
		// the current buffer valid.
		if (panX != this.panX || panY != this.panY) {
			this.panX = panX;
			this.panY = panY;
			bufferQueueCurrent++;
			postInvalidate();
		}
	}

	public float getScale () {
		return scale;
	}

	public float getPanX () {
		return panX;
	}

	public float getPanY () {
		return panY;
	}

	public SizeF getPageSize () {
		return new SizeF(pageWidth, pageHeight);
	}

	public RectF getPagePositionRect () {
		return new RectF(panX, panY, panX + pageWidth * scale, panY + pageHeight * scale);
	}

	public float getMinScale () {
		return minScale;
	}

	public float getMaxScale () {
		return maxScale;
	}

	public void setMaxScale (float scale) {
		this.maxScale = scale;
	}

	public void setDoubleTapScale (float scale) {
		this.doubleTapScale = scale;
	}

	public float getDoubleTapScale () {
		return doubleTapScale;
	}

	public void drawBuffer () {

		if (freed) return;

		imageReady = false;
		bufferThread.submit(this::renderBuffer);
	}

	public void draw() {

		if (freed) return;

		// Captures the generation now, so render can drop the job if the view is zoomed or panned
		// before it runs.
		final long b = bufferQueueCurrent;
		bufferThread.submit(() -> render(b));
	}

	protected void renderBuffer() {

		if (freed) return;

		float pageRatio = pageWidth / pageHeight;
		int width = Math.min(PDFView.OPENGL_MAX, viewportWidth);
		int height = Math.min(PDFView.OPENGL_MAX, viewportHeight);

		// Fits the page inside the capped box while keeping its aspect ratio. For example, a
		// 1080x1920 viewport and a 595x842 page give width 1080 and height round(1080*842/595) =
		// 1528.
		if ((float) viewportWidth / (float) viewportHeight > pageRatio)
			width = Math.round(height * pageRatio);
		else
			height = Math.round(width * (pageHeight / pageWidth));

		float scale = (float)width / pageWidth;

		try {

			// The image is allocated only once and reused on later calls.
			if (image == null)
				image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			//white background
			image.eraseColor(Color.WHITE);
			imageSrc = new Rect(0, 0, width, height);
			imageDst = new RectF(0, 0, 0, 0);
			PdfRenderer.Page pdfPage = document.openPage(pageIndex);
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			matrix.postTranslate(0, 0);
			pdfPage.render(image, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			pdfPage.close();
			imageReady = true;
			postInvalidate();

			PDFViewEventsListener listener = eventsListener;
			if (listener != null) listener.onRendered();

		} catch (OutOfMemoryError e) {

			//wait a bit and retry
			new Timer().schedule(
					new TimerTask() {
						@Override
						public void run() {
							drawBuffer();
						}
					},
					PDFView.IMAGE_RENDERING_RETRY_DELAY
			);
		}
	}

	protected void render(long buffer_queue) {

		if (freed) return;

		//other buffer queued
		if (buffer_queue < bufferQueueCurrent) return;

		//buffer doesn't exists yet
		if (buffer == null)
			buffer = Bitmap.createBitmap(viewportWidth, viewportHeight, Bitmap.Config.ARGB_8888);

		//canvas
		Canvas buffer_canvas = new Canvas(buffer);

		//fill page background with white
		Paint background_paint = new Paint();
		background_paint.setColor(Color.WHITE);
		// Only the page area is painted white; the buffer keeps earlier content until the strips
		// around the page are cleared below.
		buffer_canvas.drawRect(getPagePositionRect(), background_paint);

		//render page
		PdfRenderer.Page page = document.openPage(pageIndex);

		//transformation matrix
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate(panX, panY);
		page.render(buffer, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

		page.close();

		//clear around page
		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		// These four rectangles clear left, right, above and below the page, leaving the area
		// outside the page transparent.
		buffer_canvas.drawRect(new RectF(0, 0, panX, viewportHeight), paint);
		buffer_canvas.drawRect(new RectF(panX + (pageWidth * scale), 0, viewportWidth, viewportHeight), paint);
		buffer_canvas.drawRect(new RectF(panX, 0, panX + (pageWidth * scale), panY), paint);
		buffer_canvas.drawRect(new RectF(panX, panY + (pageHeight * scale), panX + (pageWidth * scale), viewportHeight), paint);

		//update buffer queue
		this.bufferQueue = buffer_queue;

		postInvalidate();
	}

	public void free () {

		freed = true;
		// The listener is dropped at once so no further callbacks arrive. The bitmaps are released
		// on the buffer thread, after any render already queued there.
		eventsListener = null;

		bufferThread.submit(() -> {

			if (buffer != null) buffer.recycle();
			if (image != null) image.recycle();
			buffer = null;
			image = null;
			if (createdDocumentAndFileDescriptor) {
				try {
					if (document != null) document.close();
					if (fileDescriptor != null) fileDescriptor.close();
				} catch (IOException e) {

				}
			}
		});
	}

	public void setOnEventsListener (PDFViewEventsListener eventsListener) {
		this.eventsListener = eventsListener;
	}

	public PDFViewEventsListener getOnEventsListener () {
		return eventsListener;
	}

	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {

		// Zero sizes are ignored so that no zero-sized bitmap or scale is computed.
		if (w <= 0 || h <= 0) return;

		viewportWidth = w;
		viewportHeight = h;

		//clear buffer
		// The full-size buffer must match the new viewport, so it is recreated on the next
		// render. It is dropped on the buffer thread, after the render that may be drawing into it.
		bufferThread.submit(() -> {
			if (buffer != null) {
				buffer.recycle();
				buffer = null;
			}
		});

		//redraw
		if (image == null && !imageReady)
			drawBuffer();

		//compute scales and pan
		minScale = Float.MIN_VALUE;
		maxScale = Float.MAX_VALUE;
		// A viewport wider than the page fits the height and centres the page horizontally;
		// otherwise it fits the width and centres vertically.
		if ((float)viewportWidth / (float)viewportHeight > pageWidth / pageHeight) {
			setScale((float)viewportHeight / pageHeight);
			panX = (viewportWidth - (pageWidth * scale)) / 2f;
			panY = 0f;
		} else {
			setScale((float)viewportWidth / pageWidth);
			panX = 0f;
			panY = (viewportHeight - (pageHeight * scale)) / 2f;
		}

		// The fit scale becomes the minimum, and the configured values act as multipliers of it.
		// For example, maxScaleOriginal 4 with a fit of 1.815 gives maxScale 7.26.
		minScale = scale;
		maxScale = maxScaleOriginal * scale;
		doubleTapScale = doubleTapScaleOriginal * scale;
	}

	@Override
	protected void onDraw (Canvas canvas) {

		if (freed) return;

		// The exact buffer is preferred when it matches the current generation. Otherwise the
		// low-resolution image is stretched to the current scale and pan.
		if (bufferQueue == bufferQueueCurrent && buffer != null) {

			canvas.drawBitmap(buffer, 0, 0, null);

		} else if (imageReady && image != null) {

			imageDst.left = panX;
			imageDst.top = panY;
			imageDst.right = panX + (scale * pageWidth);
			imageDst.bottom = panY + (scale * pageHeight);

			// The image may have been recycled by free on the buffer thread, so it is checked
			// before drawing.
			if (!image.isRecycled())
				canvas.drawBitmap(image, imageSrc, imageDst, null);
		}
	}

	public PDFView getSinglePagePDFView() {
		return this;
	}
}
