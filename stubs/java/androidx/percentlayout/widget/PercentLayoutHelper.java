// Stand-in for androidx.percentlayout (not served by the registries this project reaches): the layout
// info of a child, of which the code uses the aspect ratio (width / height).
package androidx.percentlayout.widget;

public class PercentLayoutHelper {

    /**
     * Only the aspect ratio, unlike the library.
     */
    public static class PercentLayoutInfo {
        /** Width / height; 0 or less means none. */
        public float aspectRatio;
    }
}
