/*
 * Builds a new top-to-bottom gradient for the sleep screens on each call, running from two sleep
 * color resources down to black.
 */
package speech.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class SleepBackgrounds {

    public static Drawable createBackground(Context context) {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                context.getResources().getColor(R.color.health_sleep_bg_start),
                context.getResources().getColor(R.color.health_sleep_bg_center),
                Color.BLACK
        });
    }

}
