/*
 * Drives a covering progress overlay through one holder bound to an activity and its overlay view.
 * Callers show it, optionally switch it to percent mode, set a message or button, then hide it.
 * unbind drops the view, so every later call becomes a no-op.
 */
package info.done.nios4.utils.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import info.done.nios4.R;

/**
 * Shows and hides a progress overlay (layout progress_overlay) that covers a screen: an
 * indeterminate or percent progress bar, an optional message and an optional button. A null
 * overlay view makes every call do nothing.
 */
public class ProgressOverlayUtil {

    private Activity activity;
    private View overlay;

    public ProgressOverlayUtil(Activity activity, View overlay) {
        this.activity = activity;
        this.overlay = overlay;
        if (overlay != null) {
            // The overlay swallows touches so the screen under it can't be used meanwhile.
            overlay.setClickable(true);
            // Starts hidden; nothing appears until show() is called.
            overlay.setVisibility(View.GONE);
        }
    }

    public void show() {
        show(null);
    }

    public void show(String message) {
        if (overlay == null) return;
        ProgressBar bar = overlay.findViewById(R.id.progress_overlay_bar);
        // Each show resets to an indeterminate bar with no button, clearing whatever a previous
        // run left; switch to percent mode after showing, not before.
        bar.setIndeterminate(true);
        setMessage(message);
        setButton(null, null);
        overlay.setVisibility(View.VISIBLE);
        // Raises the overlay above its siblings, so views added later to the same parent do not
        // draw over it.
        overlay.bringToFront();
    }

    public void hide() {
        if (overlay != null) overlay.setVisibility(View.GONE);
    }

    public void setProgressPercent(float percent) {
        if (overlay == null) return;
        ProgressBar bar = overlay.findViewById(R.id.progress_overlay_bar);
        bar.setIndeterminate(false);
        bar.setMax(100);
        // Clamps to 0..100 before rounding: 150 gives 100, -5 gives 0, 42.6 gives 43, and NaN ends
        // up 0 because Math.round(NaN) is 0.
        bar.setProgress(Math.round(Math.max(0, Math.min(100, percent))));
    }

    public void setMessage(String message) {
        if (overlay == null) return;
        TextView messageView = overlay.findViewById(R.id.progress_overlay_message);
        messageView.setText(message);
        // An empty message hides the text view the same way null does.
        ViewUtils.setVisibility(messageView, message != null && !message.isEmpty());
    }

    /** A null label hides the button. */
    public void setButton(String label, View.OnClickListener listener) {
        if (overlay == null) return;
        Button button = overlay.findViewById(R.id.progress_overlay_button);
        button.setText(label);
        button.setOnClickListener(listener);
        ViewUtils.setVisibility(button, label != null);
    }

    /** Drops the references to the activity and its views. */
    public void unbind() {
        activity = null;
        overlay = null;
    }
}
