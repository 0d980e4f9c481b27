/*
 * Turns raw touches on a PDFView into panning, pinch zoom and animated double-tap zoom, and
 * reports them to the view's events listener. Every event goes to both a scale detector and a
 * gesture detector. The isScaling and isScrolling flags they share keep one-finger pans out of a
 * pinch and mark when a pan must be ended. It also decides when the parent may take over the touch
 * stream, so a swipe that runs past the page edge can move an enclosing container instead. Screen
 * points are converted to a page index and fractions of that page's size.
 */
package info.done.nios4.moduli.cataloghi.pdf;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class PDFViewTouchListener implements View.OnTouchListener {

    public static final String TAG = "PDFVIEW-TOUCH";
    public static final boolean LOG = false;

    private PDFView pdf;

    private GestureDetector gestureDetector;

    private ScaleGestureDetector scaleDetector;

    private boolean isScrolling = false;
    private boolean isScaling = false;

    public PDFViewTouchListener(PDFView pdf, Context context) {
        this.pdf = pdf;

        this.gestureDetector = new GestureDetector(context, new GestureListener());
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public boolean onTouch(View view, MotionEvent event) {

        // The scale detector always sees the event first. When the gesture detector does not
        // consume the finger lift that ends a pan, the pan is finished here: the parent may
        // intercept again, onPanningEnd fires and a full draw is requested. Returning true keeps
        // the view receiving the rest of the gesture.
        this.scaleDetector.onTouchEvent(event);
        if (!this.gestureDetector.onTouchEvent(event)) {
            if (this.isScrolling && event.getAction() == MotionEvent.ACTION_UP) {
                this.pdf.getParent().requestDisallowInterceptTouchEvent(false);
                this.isScrolling = false;
                if (this.pdf.eventsListener != null) this.pdf.eventsListener.onPanningEnd();
                pdf.draw();
            }
        }

        return true;
    }

    /**
     * Returns {pageIndex, x fraction, y fraction} as a boxed Integer and Floats; the fractions run
     * from 0 to 1 across the page and fall outside that range off the page. Example with widths
     * 600 and 600, heights 800 and 700, scale 0.5, panX 20 and panY 0: x 470 is past the boundary
     * at 320, so the page is 1 and the x fraction is (470-300-20)/300 = 0.5; y 200 gives
     * (200-25)/350 = 0.5.
     */
    public Object[] computePageAndPercentAtCoordinates(float x, float y) {
        float pageX;
        float pageY;
        int pageIndex;
        if (this.pdf instanceof PDFViewDouble) {
            PDFViewDouble pdfvd = (PDFViewDouble) this.pdf;
            pageIndex = x > pdfvd.pageWidth1 * this.pdf.scale + this.pdf.panX ? 1 : 0;
            pageX = (x - (pageIndex == 0 ? 0 : pdfvd.pageWidth1) * this.pdf.scale - this.pdf.panX) / (this.pdf.scale * (pageIndex == 0 ? pdfvd.pageWidth1 : pdfvd.pageWidth2));
            pageY = (y - (pdfvd.pageHeight - (pageIndex == 0 ? pdfvd.pageHeight1 : pdfvd.pageHeight2)) * this.pdf.scale / 2 - this.pdf.panY) / (this.pdf.scale * (pageIndex == 0 ? pdfvd.pageHeight1 : pdfvd.pageHeight2));
        } else {
            // A single-page view maps the point directly against the whole page size.
            pageIndex = 0;
            pageX = (x - this.pdf.panX) / (this.pdf.scale * this.pdf.pageWidth);
            pageY = (y - this.pdf.panY) / (this.pdf.scale * this.pdf.pageHeight);
        }
        return new Object[] {
                pageIndex,
                pageX,
                pageY
        };
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Last pointer position, used to tell whether the latest move is mostly vertical.
         */
        private float lastX, lastY;

        @Override
        public boolean onDown(MotionEvent event) {
            lastX = event.getX();
            lastY = event.getY();

            // Claims the touch stream at touch-down; onScroll releases it later when the pan runs
            // out of room.
            pdf.getParent().requestDisallowInterceptTouchEvent(true);

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent event0, MotionEvent event1, float distanceX, float distanceY) {
            // While pinching, or with more than one finger down, the move is left to the scale
            // detector.
            if (isScaling || event1.getPointerCount() > 1) {
                pdf.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }


            if (!isScrolling) {
                isScrolling = true;
                if (pdf.eventsListener != null) pdf.eventsListener.onPanningStart();
            }

            // Pan before the move, compared after setPanning to see whether the view actually
            // moved.
            float panX = pdf.panX;
            float panY = pdf.panY;

            pdf.setPanning(pdf.panX - distanceX, pdf.panY - distanceY);
            if (pdf.eventsListener != null) pdf.eventsListener.onPanning();

            // Reaching a pan limit or going past it counts as out of bounds.
            boolean outOfBoundsX = !(pdf.minPanX < pdf.panX && pdf.panX < pdf.maxPanX);
            boolean outOfBoundsY = !(pdf.minPanY < pdf.panY && pdf.panY < pdf.maxPanY);
            float deltaX = lastX - event1.getX();
            float deltaY = lastY - event1.getY();
            boolean swipe = Math.abs(deltaY) > Math.abs(deltaX);
            lastX = event1.getX();
            lastY = event1.getY();

            // se pdf è andato fuori dal display o lo swipe è orizzontale, slide fuori dal pdf
            if (outOfBoundsX && (!swipe || outOfBoundsY)) {
                // Handover to the parent happens only at a horizontal limit. A mostly vertical
                // swipe hands over only if it is also at a vertical limit. The pan then ends here,
                // with a draw only when the pan actually moved by more than 0.001.
                pdf.getParent().requestDisallowInterceptTouchEvent(false);
                if (Math.abs(panX - pdf.panX) > 0.001 || Math.abs(panY - pdf.panY) > 0.001) {
                    pdf.draw();
                }

                isScrolling = false;
                if (pdf.eventsListener != null) pdf.eventsListener.onPanningEnd();
            } else {
                pdf.getParent().requestDisallowInterceptTouchEvent(true);
            }

            return true;
        }

        /**
         * Fires only once the detector has ruled out a double tap.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (pdf.eventsListener != null) {
                Object[] coords = computePageAndPercentAtCoordinates(event.getX(), event.getY());
                pdf.eventsListener.onSingleTap((int) coords[0], (float) coords[1], (float) coords[2]);
            }
            return true;
        }

        /*
         * Metodo usato per animare il cambio di zoom
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Toggles the zoom: any scale above the minimum goes back to it, otherwise the view
            // zooms to doubleTapScale. pageFocus is the page point under the tap, which stays
            // under the finger throughout the animation.
            float fromScale = pdf.getScale();
            float toScale = fromScale > pdf.getMinScale() ? pdf.getMinScale() : pdf.getDoubleTapScale();
            float eventX = e.getX();
            float eventY = e.getY();
            float pageFocusX = (eventX - pdf.panX) / fromScale;
            float pageFocusY = (eventY - pdf.panY) / fromScale;
            Timer timer = new Timer();

            if (pdf.eventsListener != null) pdf.eventsListener.onScaleStart();

            // Ticks every 10 ms from the timer thread, but each step is posted to the view's
            // thread. Steps 0 to 19 interpolate linearly and step 20 sets the exact target; for
            // example, going from 1 to 3, step 10 gives 2. Posts queued before the cancel reach
            // steps above 20 and do nothing.
            timer.schedule(new TimerTask() {
                private int animationStep = 0;

                @Override
                public void run() {
                    pdf.post(() -> {
                        if (this.animationStep <= 20) {
                            if (animationStep == 20) {
                                pdf.setScale(toScale);
                            } else {
                                pdf.setScale(fromScale + (toScale - fromScale) * ((float) this.animationStep / 20));
                            }

                            float newPanX = eventX - pageFocusX * pdf.scale;
                            float newPanY = eventY - pageFocusY * pdf.scale;
                            pdf.setPanning(newPanX, newPanY);
                        }

                        if (this.animationStep == 20) {
                            timer.cancel();
                            timer.purge();

                            // A full draw is requested only above the minimum scale, and
                            // onScaleEnd reports the page point under the tap.
                            if (pdf.getScale() > pdf.getMinScale()) pdf.draw();
                            if (pdf.eventsListener != null) {
                                Object[] coords = computePageAndPercentAtCoordinates(eventX, eventY);
                                pdf.eventsListener.onScaleEnd((int) coords[0], (float) coords[1], (float) coords[2]);
                            }
                        }
                        this.animationStep++;
                    });
                }

            }, 0, 10);

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (pdf.eventsListener != null) {
                Object[] coords = computePageAndPercentAtCoordinates(e.getX(), e.getY());
                pdf.eventsListener.onLongPress((int) coords[0], (float) coords[1], (float) coords[2]);
            }
        }
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        // punto della pagina su cui viene mantenuto il focus dello scaling
        private float pageFocusX;
        private float pageFocusY;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            // isScaling stops onScroll from panning while the pinch lasts.
            isScaling = true;

            if (pdf.eventsListener != null) pdf.eventsListener.onScaleStart();

            // Converts the focus to unscaled page coordinates relative to the current pan.
            pageFocusX = (detector.getFocusX() - pdf.panX) / pdf.scale;
            pageFocusY = (detector.getFocusY() - pdf.panY) / pdf.scale;

            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // ridimensiona la pagina
            pdf.setScale(pdf.scale * detector.getScaleFactor());

            // ripristina la posizione della pagina
            float newPanX = detector.getFocusX() - pageFocusX * pdf.scale;
            float newPanY = detector.getFocusY() - pageFocusY * pdf.scale;

            // Re-panning after each scale step keeps the same page point under the fingers' focus,
            // so moving the focus also pans the page.
            pdf.setPanning(newPanX, newPanY);

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            isScaling = false;

            if (pdf.eventsListener != null) {
                Object[] coords = computePageAndPercentAtCoordinates(detector.getFocusX(), detector.getFocusY());
                pdf.eventsListener.onScaleEnd((int) coords[0], (float) coords[1], (float) coords[2]);
            }

            // The listener hears the end before the draw request, which is made only above the
            // minimum scale.
            if (pdf.getScale() > pdf.getMinScale()) pdf.draw();
        }
    }

}
