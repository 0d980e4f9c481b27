// Stand-in for alphabetsindexfastscrollrecycler (not served): a RecyclerView with an A-Z index bar on its
// right edge, drawn from the adapter's SectionIndexer; touching a letter scrolls to its first row.
package in.myinnos.alphabetsindexfastscrollrecycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

import androidx.recyclerview.widget.RecyclerView;

public class IndexFastScrollRecyclerView extends RecyclerView {

    private boolean indexBarVisible = true;
    private int textColor = Color.WHITE;
    private int barColor = Color.BLACK;
    private float transparentValue = 0.6f;
    private int cornerRadius = 5;
    private float margin = 5;
    private float width = 20;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean touching = false;
    /** The adapter's sections, read again when its data changes (not on every frame). */
    private Object[] sections;
    private final AdapterDataObserver sectionsObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            readSections();
        }
    };

    public IndexFastScrollRecyclerView(Context context) {
        super(context);
    }

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (getAdapter() != null) getAdapter().unregisterAdapterDataObserver(sectionsObserver);
        super.setAdapter(adapter);
        if (adapter != null) adapter.registerAdapterDataObserver(sectionsObserver);
        readSections();
    }

    public void setIndexBarVisibility(boolean shown) {
        indexBarVisible = shown;
        readSections();
    }

    public void setIndexBarTextColor(String color) {
        textColor = Color.parseColor(color);
        invalidate();
    }

    public void setIndexBarColor(String color) {
        barColor = Color.parseColor(color);
        invalidate();
    }

    public void setIndexBarTransparentValue(float value) {
        transparentValue = value;
        invalidate();
    }

    public void setIndexBarCornerRadius(int radius) {
        cornerRadius = radius;
        invalidate();
    }

    public void setIndexbarMargin(float margin) {
        this.margin = margin;
        invalidate();
    }

    public void setIndexbarWidth(float width) {
        this.width = width;
        invalidate();
    }

    private void readSections() {
        Adapter<?> adapter = getAdapter();
        Object[] read = indexBarVisible && adapter instanceof SectionIndexer ? ((SectionIndexer) adapter).getSections() : null;
        sections = read != null && read.length > 0 ? read : null;
        invalidate();
    }

    private RectF barRect() {
        return new RectF(getWidth() - margin - width, margin, getWidth() - margin, getHeight() - margin);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (sections == null) return;
        RectF bar = barRect();
        paint.setColor(barColor);
        paint.setAlpha(Math.round(255 * transparentValue));
        canvas.drawRoundRect(bar, cornerRadius, cornerRadius, paint);
        float step = bar.height() / sections.length;
        paint.setColor(textColor);
        paint.setTextSize(Math.min(step * 0.8f, width * 0.8f));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(String.valueOf(sections[i]), bar.centerX(), bar.top + step * (i + 0.8f), paint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN && sections != null && barRect().contains(e.getX(), e.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Touching only scrolls here, unlike the library, which also shows a preview of the
        // touched letter unless setPreviewVisibility turns it off.
        if (sections != null && (touching || (e.getAction() == MotionEvent.ACTION_DOWN && barRect().contains(e.getX(), e.getY())))) {
            touching = e.getAction() != MotionEvent.ACTION_UP && e.getAction() != MotionEvent.ACTION_CANCEL;
            RectF bar = barRect();
            int section = (int) ((e.getY() - bar.top) / (bar.height() / sections.length));
            section = Math.max(0, Math.min(sections.length - 1, section));
            int position = ((SectionIndexer) getAdapter()).getPositionForSection(section);
            if (position >= 0 && getLayoutManager() != null) getLayoutManager().scrollToPosition(position);
            return true;
        }
        return super.onTouchEvent(e);
    }
}
