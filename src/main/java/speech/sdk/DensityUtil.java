/*
 * Converts density-independent pixels to whole screen pixels, rounding to nearest.
 */
package speech.sdk;

public class DensityUtil {
    public static int dpToPx(float dp) {
        float scale = AppContext.get().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
