/*
 * Decides whether a colour counts as dark by its relative luminance, to pick a readable text
 * contrast.
 */
package info.done.nios4.utils.ui;

public class ColorUtils {

    /**
     * True when the colour's luminance is below one half, so light text reads on it.
     */
    public static boolean isDark(int color) {
        return androidx.core.graphics.ColorUtils.calculateLuminance(color) < 0.5;
    }
}
