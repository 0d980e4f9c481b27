/*
 * Wraps a single-line EditText whose editor actions and text changes both end in fireSearch, which
 * passes the current text to the one registered listener. Searching while typing is off by
 * default. The settingQuery flag lets setQuery change the text without the text watcher starting a
 * search.
 */
package info.done.nios4.utils.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A search box: the listener gets the query on the keyboard's search action or, with search while
 * typing, on every change.
 */
public class SearchView extends FrameLayout {

    public interface OnSearchListener {
        void search(String query);
    }

    private final EditText textView;
    private boolean searchWhileTyping = false;
    /**
     * True only inside setQuery, while setText runs the text watchers synchronously.
     */
    private boolean settingQuery = false;
    private OnSearchListener onSearchListener;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textView = new EditText(context);
        textView.setSingleLine(true);
        textView.setInputType(InputType.TYPE_CLASS_TEXT);
        // Makes the soft keyboard show a search key, which arrives as IME_ACTION_SEARCH.
        textView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        textView.setOnEditorActionListener((v, actionId, event) -> {
            // A hardware Enter sends a key event for both down and up; only the down event counts,
            // so one press searches once.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                fireSearch();
                // Returning true consumes the action, so the keyboard does not also run its
                // default handling for it.
                return true;
            }
            return false;
        });
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With search while typing on, every edit searches, and the keyboard's search key
                // then fires once more with the same query.
                if (searchWhileTyping && !settingQuery) fireSearch();
            }
        });
    }

    private void fireSearch() {
        if (onSearchListener != null) onSearchListener.search(getQuery());
    }

    public void setSearchWhileTyping(boolean searchWhileTyping) {
        this.searchWhileTyping = searchWhileTyping;
    }

    public void setOnSearchListener(OnSearchListener listener) {
        this.onSearchListener = listener;
    }

    /** Never null. */
    public String getQuery() {
        return textView.getText().toString();
    }

    /** Sets the text without starting a search. */
    public void setQuery(String query) {
        settingQuery = true;
        textView.setText(query);
        settingQuery = false;
    }

    public TextView getTextView() {
        return textView;
    }
}
