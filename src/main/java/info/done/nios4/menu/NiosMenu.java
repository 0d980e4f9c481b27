/*
 * Collects NiosMenuItem entries through chained add calls and shows them either in a
 * NiosMenuDialog or in a PopupWindow dropped under an anchor view. Both ways end in bind, which
 * puts a copy of the items in a ListView through ItemsAdapter and handles taps. A tap on an item
 * with a submenu swaps the list contents for the submenu's items in place. Any other tap first
 * runs the closing callback and then the item's listener. Rows are built in code for each
 * position, with no layout file.
 */
package info.done.nios4.menu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import info.done.nios4.R;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of menu items shown as a dialog or as a popup under an anchor. Tapping an item with a
 * submenu shows the submenu's items in its place.
 */
public class NiosMenu {

    /**
     * Kept in insertion order; the same item added twice shows twice.
     */
    final List<NiosMenuItem> items = new ArrayList<>();

    public static NiosMenu create() {
        return new NiosMenu();
    }

    public NiosMenu addItem(NiosMenuItem item) {
        items.add(item);
        return this;
    }

    public NiosMenu addItems(List<NiosMenuItem> items) {
        this.items.addAll(items);
        return this;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * The dialog gets a copy of the current items, so items added after this call do not appear in
     * it.
     */
    public NiosMenuDialog showAsDialog(FragmentManager fragmentManager) {
        NiosMenuDialog dialog = NiosMenuDialog.newInstance(items);
        dialog.show(fragmentManager, null);
        return dialog;
    }

    /**
     * @param widthDp       width of the popup in dp
     * @param dismissOnClick close the popup when an item without submenu is tapped
     */
    public PopupWindow showAsPopup(Context context, View anchor, float widthDp, boolean dismissOnClick) {
        ListView list = new ListView(context);
        // The width converts dp to pixels, e.g. 200 dp at density 2 gives 400 px. The height wraps
        // the list, and the last argument makes the popup focusable.
        PopupWindow popup = new PopupWindow(list, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, context.getResources().getDisplayMetrics())), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.menu_background)));
        // With the popup focusable, a touch outside it closes it.
        popup.setOutsideTouchable(true);
        // With dismissOnClick false the popup stays open after a leaf item runs; a submenu tap
        // never closes it either way.
        bind(list, items, () -> {
            if (dismissOnClick) popup.dismiss();
        });
        popup.showAsDropDown(anchor);
        return popup;
    }

    /** Fills the list with the items; a tap runs the item's listener, or opens its submenu. */
    static void bind(ListView list, List<NiosMenuItem> items, Runnable afterClick) {
        // A private copy that submenu taps overwrite, so the caller's list is never changed; the
        // adapter and the click listener share this same list.
        List<NiosMenuItem> shown = new ArrayList<>(items);
        ItemsAdapter adapter = new ItemsAdapter(shown);
        list.setAdapter(adapter);
        // position indexes the list currently shown, so after a submenu opens it points into the
        // submenu's items.
        list.setOnItemClickListener((parent, view, position, id) -> {
            NiosMenuItem item = shown.get(position);
            // getItems is called on every open, so submenu items are built at tap time; the parent
            // items are gone from this list afterwards.
            if (item.subMenu != null) {
                shown.clear();
                shown.addAll(item.subMenu.getItems());
                adapter.notifyDataSetChanged();
            } else {
                // The close callback runs before the listener, so a listener that opens another
                // menu or dialog does so after this one is closed.
                afterClick.run();
                if (item.click != null) item.click.onClick(position, item);
            }
        });
    }

    static class ItemsAdapter extends BaseAdapter {
        private final List<NiosMenuItem> items;

        ItemsAdapter(List<NiosMenuItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused; a new row is built on every call.
            Context context = parent.getContext();
            NiosMenuItem item = items.get(position);
            // 12 dp in pixels serves as row padding, half the icon size and the text inset: at
            // density 3 it is 36 px, giving a 72 px icon.
            int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics()));

            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);

            ImageView icon = new ImageView(context);
            // An icon of 0 means none: the view is hidden with GONE, so the text starts right
            // after the padding.
            if (item.icon != 0) icon.setImageResource(item.icon);
            icon.setVisibility(item.icon != 0 ? View.VISIBLE : View.GONE);
            row.addView(icon, new LinearLayout.LayoutParams(pad * 2, pad * 2));

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(pad, 0, 0, 0);
            TextView label = new TextView(context);
            label.setText(item.getLabel(context));
            label.setTextColor(ContextCompat.getColor(context, R.color.menu_text));
            texts.addView(label);
            // The tip line is added only when it has non-whitespace text, so blank tips take no
            // space.
            if (StringUtils.isNotBlank(item.tip)) {
                TextView tip = new TextView(context);
                tip.setText(item.tip);
                tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                tip.setTextColor(ContextCompat.getColor(context, R.color.menu_tip));
                texts.addView(tip);
            }
            // Width 0 with weight 1 lets the texts fill whatever width the icon leaves.
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            return row;
        }
    }
}
