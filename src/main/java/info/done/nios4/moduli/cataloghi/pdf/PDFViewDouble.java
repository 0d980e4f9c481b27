/*
 * Shows two PDF pages side by side as one spread, each from its own PdfRenderer, and either page
 * may be absent. The constructors open or accept the renderers, and loadPDF turns both page sizes
 * into one combined width and height that the inherited pan and scale work on. renderBuffer draws
 * the whole spread once into a low-resolution image, while render redraws only the visible pages
 * into a viewport-sized buffer at the current scale. All drawing and the final recycling in free
 * go through one single-thread executor, so they run in the order they were submitted.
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

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

public class PDFViewDouble extends PDFView {

    /**
     * Page index inside document2; the base class's pageIndex plays the same role for document.
     */
    protected int pageIndex2;

    /**
     * Renderer for the right-hand page; null when that side of the spread is empty.
     */
    protected PdfRenderer document2;

    /**
     * Per-page sizes in the units PdfRenderer.Page reports. An absent page keeps a height of 0 and
     * takes the other page's width in loadPDF.
     */
    protected float pageWidth1 = 0;
    protected float pageHeight1 = 0;
    protected float pageWidth2 = 0;
    protected float pageHeight2 = 0;

    /**
     * Opened only by the file-path constructor, and closed by free only when this view created it.
     */
    protected ParcelFileDescriptor fileDescriptor2 = null;

    public PDFViewDouble(PdfRenderer document, int pageIndex, PdfRenderer document2, int pageIndex2, Context context, String pageId, float maxScale, float doubleTapScale) {
        super(context);

        loadPDF(document, pageIndex, document2, pageIndex2, context, pageId, maxScale, doubleTapScale);
    }

    public PDFViewDouble(String filePath, String filePath2, Context context, String pageId, float maxScale, float doubleTapScale) throws IOException {
        super(context);

        // Set before anything is opened, so free knows it owns and must close the renderers and
        // descriptors. If an open or a renderer creation throws IOException, the descriptors
        // opened so far are closed before the exception reaches the caller. A null path leaves
        // that side of the spread empty, and both files always start at page 0.
        createdDocumentAndFileDescriptor = true;
        try {
            fileDescriptor = filePath == null ? null : ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
            fileDescriptor2 = filePath2 == null ? null : ParcelFileDescriptor.open(new File(filePath2), ParcelFileDescriptor.MODE_READ_ONLY);

            loadPDF(fileDescriptor == null ? null : new PdfRenderer(fileDescriptor), 0, fileDescriptor2 == null ? null : new PdfRenderer(fileDescriptor2), 0, context, pageId, maxScale, doubleTapScale);
        } catch (IOException e) {
            if (fileDescriptor != null) fileDescriptor.close();
            if (fileDescriptor2 != null) fileDescriptor2.close();
            throw e;
        }
    }

    /**
     * Passes Float.MAX_VALUE for both maxScale and doubleTapScale.
     */
    public PDFViewDouble(PdfRenderer document, int pageIndex, PdfRenderer document2, int pageIndex2, Context context, String pageId) {
        this(document, pageIndex, document2, pageIndex2, context, pageId, Float.MAX_VALUE, Float.MAX_VALUE);
    }

    public PDFViewDouble(String filePath, String filePath2, Context context, String pageId) throws IOException  {
        this(filePath, filePath2, context, pageId, Float.MAX_VALUE, Float.MAX_VALUE);
    }

    /**
     * Stores each scale limit twice, as the current and the original value. It reads each page's
     * size by opening the page briefly and closing it again, because PdfRenderer allows only one
     * open page at a time.
     */
    private void loadPDF(PdfRenderer document, int pageIndex, PdfRenderer document2, int pageIndex2, Context context, String pageId, float maxScale, float doubleTapScale) {
        this.pageId = pageId;

        this.maxScale = maxScale;
        this.maxScaleOriginal = maxScale;
        this.doubleTapScale = doubleTapScale;
        this.doubleTapScaleOriginal = doubleTapScale;

        if (document != null) {
            this.document = document;
            this.pageIndex = pageIndex;
            PdfRenderer.Page page = this.document.openPage(this.pageIndex);
            pageWidth1 = page.getWidth();
            pageHeight1 = page.getHeight();
            page.close();
        } else {
            pageWidth1 = 0;
            pageHeight1 = 0;
        }

        if (document2 != null) {
            this.document2 = document2;
            this.pageIndex2 = pageIndex2;
            PdfRenderer.Page page = this.document2.openPage(this.pageIndex2);
            pageWidth2 = page.getWidth();
            pageHeight2 = page.getHeight();
            page.close();
        } else {
            pageWidth2 = 0;
            pageHeight2 = 0;
        }

        // A missing page takes the other page's width, so the spread keeps two equal halves and
        // the present page stays on its own side; the missing page's height stays 0. Example: only
        // document2 with a 600x800 page gives pageWidth1 600, pageWidth 1200 and pageHeight 800,
        // and the page is drawn in the right half.
        if (document == null && document2 != null) pageWidth1 = pageWidth2;
        if (document != null && document2 == null) pageWidth2 = pageWidth1;

        pageWidth = pageWidth1 + pageWidth2;
        // The spread is as tall as the taller page, and the shorter page is centred vertically by
        // half the difference. For example, heights 800 and 700 put the second page 50 units down.
        pageHeight = Math.max(pageHeight1, pageHeight2);


        // One executor serves every render and free. Because it has a single thread, it runs their
        // tasks strictly in submission order, which the final ready and clearing tasks rely on.
        if (bufferThread == null) {
            bufferThread = Executors.newSingleThreadExecutor();
        }

        this.setOnTouchListener(new PDFViewTouchListener(this, context));
    }

    /**
     * Returns a null entry for each absent page.
     */
    public SizeF[] getPagesSizes() {
        return new SizeF[]{document == null ? null : new SizeF(pageWidth1, pageHeight1), document2 == null ? null : new SizeF(pageWidth2, pageHeight2)};
    }

    /**
     * Gives the screen rectangle of each page from the current pan and scale, with each page
     * centred vertically within the spread. Example: panX 20, panY 0, scale 0.5, widths 600 and
     * 600, heights 800 and 700 give the second page left 320, top 25, right 620 and bottom 375.
     */
    public RectF[] getPagesPositionRects() {
        return new RectF[]{
            document == null ? null : new RectF(panX, panY + (pageHeight - pageHeight1) * scale / 2, panX + pageWidth1 * scale, panY + pageHeight * scale - (pageHeight - pageHeight1) * scale / 2),
            document2 == null ? null : new RectF(panX + pageWidth1 * scale, panY + (pageHeight - pageHeight2) * scale / 2, panX + pageWidth * scale, panY + pageHeight * scale - (pageHeight - pageHeight2) * scale / 2),
        };
    }

    protected void renderBuffer() {
        if (freed) return;

        // Fits the spread's aspect ratio inside the viewport, capped at OPENGL_MAX per side.
        // Example, with OPENGL_MAX above 1920: a 1080x1920 viewport and a 1200x800 spread (ratio
        // 1.5) keep the width at 1080 and set the height to 720, giving bufferScale 0.9.
        float ratio = pageWidth / pageHeight;
        int bufferWidth = Math.min(OPENGL_MAX, viewportWidth);
        int bufferHeight = Math.min(OPENGL_MAX, viewportHeight);
        if ((float)viewportWidth / (float)viewportHeight > ratio) {
            bufferWidth = Math.round(bufferHeight * ratio);
        } else {
            bufferHeight = Math.round(bufferWidth * (pageHeight / pageWidth));
        }
        float bufferScale = (float)bufferWidth / pageWidth;
        try {
            // The image is created only while it is null, so its size comes from the first call
            // and later calls redraw into the same bitmap.
            if (image == null) image = Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(image);
            final Paint paint = new Paint();
            // Each present page's area is filled white first, so the page renders onto white and
            // not onto the bitmap's transparent background.
            paint.setColor(Color.WHITE);
            if (document != null) canvas.drawRect(0, (pageHeight - pageHeight1) / 2 * bufferScale, pageWidth1 * bufferScale, (pageHeight - (pageHeight - pageHeight1) / 2) * bufferScale, paint);
            if (document2 != null) canvas.drawRect(pageWidth1 * bufferScale, (pageHeight - pageHeight2) / 2 * bufferScale, pageWidth * bufferScale, (pageHeight - (pageHeight - pageHeight2) / 2) * bufferScale, paint);
            imageSrc = new Rect(0, 0, bufferWidth, bufferHeight);
            imageDst = new RectF(0, 0, 0, 0);

            // prima pagina
            if (document != null) {
                // Renders the page on the executor, scaled to the buffer and shifted down by half
                // the height difference to centre it.
                bufferThread.submit(() -> {
                    PdfRenderer.Page page = document.openPage(pageIndex);
                    Matrix matrix = new Matrix();
                    matrix.setScale(bufferScale, bufferScale);
                    matrix.postTranslate(0, (pageHeight - pageHeight1) / 2 * bufferScale);
                    page.render(image, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    page.close();
                });
            }

            // seconda pagina
            if (document2 != null) {
                // Same as the first page task, but shifted right by the first page's width at
                // buffer scale.
                bufferThread.submit(() -> {
                    PdfRenderer.Page page = document2.openPage(pageIndex2);
                    Matrix matrix = new Matrix();
                    matrix.setScale(bufferScale, bufferScale);
                    matrix.postTranslate(pageWidth1 * bufferScale, (pageHeight - pageHeight2) / 2 * bufferScale);
                    page.render(image, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    page.close();
                });
            }

            // Queued after both page tasks, so imageReady is set, a redraw is posted and the
            // listener hears onRendered only once both pages are in the image. The listener is
            // read into a local once, so a free that clears the field in between cannot cause a
            // call on null.
            bufferThread.submit(() -> {
                imageReady = true;
                postInvalidate();
                PDFViewEventsListener listener = eventsListener;
                if (listener != null) {
                    listener.onRendered();
                }
            });
        } catch (OutOfMemoryError e) {
            // se succede un OutOfMemory riprova tra 0.5 secondi
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    drawBuffer();
                }
            }, IMAGE_RENDERING_RETRY_DELAY);
        }
    }

    /**
     * Redraws the visible part of the spread into the viewport-sized buffer at the current pan and
     * scale. queue orders the requests, so a call older than bufferQueueCurrent is dropped, and
     * the final task stores the number it finished in bufferQueue.
     */
    protected void render(final long queue) {
        if (freed) return;

        // annulla il disegno se c'è uno più recente
        if (queue < bufferQueueCurrent) return;

        // Created only while null, at the viewport size of that moment.
        if (buffer == null) buffer = Bitmap.createBitmap(viewportWidth, viewportHeight, Bitmap.Config.ARGB_8888);

        RectF[] pagesPositionRects = getPagesPositionRects();

        final Canvas canvas = new Canvas(buffer);

        final Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // The white page backgrounds are painted straight away on the calling thread; the page
        // contents follow later on the executor.
        if (document != null) canvas.drawRect(pagesPositionRects[0], paint);
        if (document2 != null) canvas.drawRect(pagesPositionRects[1], paint);

        // A page is rendered only when part of it falls inside the viewport horizontally. The
        // first page qualifies while its right edge panX + pageWidth1*scale is above 0, the second
        // while its left edge is below viewportWidth. Example: scale 0.5, pageWidth1 600 and panX
        // -350 put the first page's right edge at -50, so it is skipped.
        boolean refreshX1 = document != null && -panX < pageWidth1 * scale;
        boolean refreshX2 = document2 != null && pageWidth1 * scale + panX < viewportWidth;

        // prima pagina
        if (document != null && refreshX1) {
            // The tasks read panX, panY and scale when they run, not when they are submitted. A
            // size change queued before them has dropped the buffer: they skip, the next render
            // makes a new one.
            bufferThread.submit(() -> {
                if (buffer == null) return;
                PdfRenderer.Page page = document.openPage(pageIndex);
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                matrix.postTranslate(panX, panY + (pageHeight - pageHeight1) * scale / 2);
                page.render(buffer, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
            });
        }

        // seconda pagina
        if (document2 != null && refreshX2) {
            // Same as the first page task, but shifted right by the first page's scaled width and
            // centred by the second page's own height.
            bufferThread.submit(() -> {
                if (buffer == null) return;
                PdfRenderer.Page page = document2.openPage(pageIndex2);
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                matrix.postTranslate(panX + pageWidth1 * scale, panY + (pageHeight - pageHeight2) * scale / 2);
                page.render(buffer, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
            });
        }

        // cancella le aree esterne alle pagine
        bufferThread.submit(() -> {
            // Queued last, so the clearing happens after both page renders, and only then does
            // bufferQueue record this request and a redraw get posted. The canvas used here wraps
            // the buffer that existed when render was called; the null check skips the work once
            // the buffer has been dropped.
            if (buffer == null) return;
            Paint paint1 = new Paint();
            paint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // The left and right strips span the full viewport height. The next four rectangles
            // clear the bands above and below each page, and these differ when the page heights
            // do.
            canvas.drawRect(new RectF(0, 0, panX, viewportHeight), paint1);
            canvas.drawRect(new RectF(panX + pageWidth * scale, 0, viewportWidth, viewportHeight), paint1);

            canvas.drawRect(new RectF(panX, 0, panX + pageWidth1 * scale, panY + (pageHeight - pageHeight1) * scale / 2), paint1);
            canvas.drawRect(new RectF(panX, panY + pageHeight * scale - (pageHeight - pageHeight1) * scale / 2, panX + pageWidth1 * scale, viewportHeight), paint1);
            canvas.drawRect(new RectF(panX + pageWidth1 * scale, 0, panX + pageWidth * scale, panY + (pageHeight - pageHeight2) * scale / 2), paint1);
            canvas.drawRect(new RectF(panX + pageWidth1 * scale, panY + pageHeight * scale - (pageHeight - pageHeight2) * scale / 2, panX + pageWidth * scale, viewportHeight), paint1);
            bufferQueue = queue;
            postInvalidate();
        });
    }

    /**
     * freed is set and the listener cleared at once, so new render calls return early and no more
     * callbacks fire. The recycling is queued on bufferThread, so it runs only after the render
     * tasks already submitted have finished with the bitmaps.
     */
    public void free() {
        freed = true;
        eventsListener = null;
        bufferThread.submit(() -> {
            if (buffer != null) buffer.recycle();
            if (image != null) image.recycle();
            buffer = null;
            image = null;
            // Only renderers and descriptors opened by the file-path constructor are closed;
            // renderers passed in by a caller are left open for that caller.
            if (createdDocumentAndFileDescriptor) {
                try {
                    if (document != null) document.close();
                    if (document2 != null) document2.close();
                    if (fileDescriptor != null) fileDescriptor.close();
                    if (fileDescriptor2 != null) fileDescriptor2.close();
                } catch (IOException e) { }
            }

        });
    }

}
