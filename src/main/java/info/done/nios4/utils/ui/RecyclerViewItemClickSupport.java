/*
 * Routes row clicks through one shared click listener that maps the tapped view to its adapter
 * position. The instance stores itself in the list's tag. A child-attach callback gives the shared
 * listener to rows that appear later, and setOnItemClickListener updates the rows already on
 * screen.
 */
package info.done.nios4.utils.ui;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import info.done.nios4.R;

/**
 * Item clicks for a RecyclerView: each attached row gets a click listener that reports its adapter
 * position. One instance per list, kept as the list's tag.
 */
public class RecyclerViewItemClickSupport {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rows can keep the shared listener after the item listener is cleared, so their
            // clicks are dropped here.
            if (onItemClickListener == null) return;
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
            int position = holder.getAdapterPosition();
            // NO_POSITION appears while an item is being removed or an adapter change is not yet
            // laid out; such clicks are ignored.
            if (position != RecyclerView.NO_POSITION) onItemClickListener.onItemClicked(recyclerView, position, v);
        }
    };

    private RecyclerViewItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                // Covers rows attached after a listener is set, including recycled rows scrolled
                // back into view.
                if (onItemClickListener != null) view.setOnClickListener(onClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
    }

    public static RecyclerViewItemClickSupport addTo(RecyclerView view) {
        // Reusing the tagged instance keeps repeated addTo calls from stacking a second attach
        // callback on the same list.
        RecyclerViewItemClickSupport support = (RecyclerViewItemClickSupport) view.getTag(R.id.item_click_support);
        return support != null ? support : new RecyclerViewItemClickSupport(view);
    }

    public RecyclerViewItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        // The attach callback only sees future rows, so the ones already attached are updated
        // here; a null listener clears their clicks.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            recyclerView.getChildAt(i).setOnClickListener(listener != null ? onClickListener : null);
        }
        return this;
    }
}
