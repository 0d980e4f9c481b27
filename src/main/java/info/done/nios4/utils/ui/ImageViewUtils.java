/*
 * Loads a local image file with Picasso and tints the view's background from the loaded picture.
 * The background is set to the default colour first. Once Picasso reports success, the drawn
 * bitmap is read back from the view and passed to Palette, and its asynchronous result replaces
 * the background. A failed load resets it to the default.
 */
package info.done.nios4.utils.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.palette.graphics.Palette;
import androidx.palette.graphics.Target;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class ImageViewUtils {

    /**
     * Loads the image file into the view and paints the view's background with the palette colour of
     * the target (the default colour while loading, on error, or when the image has no such swatch).
     */
    public static void loadWithBackgroundFromPalette(Context context, ImageView imageView, File file, boolean fit, Target target, int defaultColor) {
        // Set before the request starts, so the view shows this colour while the file is still
        // loading.
        imageView.setBackgroundColor(defaultColor);
        RequestCreator request = Picasso.get().load(file);
        // fit() scales to the view's measured size, so it waits for layout; centerInside keeps the
        // whole picture visible.
        if (fit) request = request.fit().centerInside();
        request.into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                Drawable drawable = imageView.getDrawable();
                // Only a bitmap drawable has pixels Palette can read; anything else leaves the
                // default background in place.
                if (!(drawable instanceof BitmapDrawable)) return;
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap == null) return;
                Palette.from(bitmap).generate(palette -> {
                    // A null palette and a picture lacking the target swatch both fall back to the
                    // default colour.
                    Palette.Swatch swatch = palette != null ? palette.getSwatchForTarget(target) : null;
                    imageView.setBackgroundColor(swatch != null ? swatch.getRgb() : defaultColor);
                });
            }

            @Override
            public void onError(Exception e) {
                imageView.setBackgroundColor(defaultColor);
            }
        });
    }
}
