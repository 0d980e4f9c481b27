/*
 * Callbacks a PDF view sends when rendering finishes and when panning or scaling. Scale end, long
 * press and single tap receive a page index and fractional page coordinates.
 */
package info.done.nios4.moduli.cataloghi.pdf;

public interface PDFViewEventsListener {
    public void onRendered();
    public void onPanningStart();
    public void onPanning();
    public void onPanningEnd();
    public void onScaleStart();
    public void onScaleEnd(int pageIndex, float pageX, float pageY);
    public void onLongPress(int pageIndex, float pageX, float pageY);
    public void onSingleTap(int pageIndex, float pageX, float pageY);
}
