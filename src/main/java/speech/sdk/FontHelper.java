package speech.sdk;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * The health screens' number fonts from assets/fonts: DIN for values, titles and chart text, its
 * bold cut for the large day values. Null views (optional in a layout) are skipped.
 */
public class FontHelper {
    private static final String REGULAR = "fonts/DIN-Regular.otf";
    private static final String BOLD = "fonts/DIN-Bold.otf";

    private static Typeface load(Context context, String name) {
        return TypefaceLoader.loadTypeface(context.getAssets(), name);
    }

    private static void apply(TextView[] views, String name) {
        for (TextView view : views) {
            if (view != null) {
                view.setTypeface(load(view.getContext(), name));
            }
        }
    }

    public static void applyFont(TextView view) {
        apply(new TextView[]{view}, REGULAR);
    }

    public static void applyFont(Context context, Paint paint) {
        paint.setTypeface(load(context, REGULAR));
    }

    public static void applyTypeface(Context context, Paint paint) {
        paint.setTypeface(load(context, REGULAR));
    }

    public static void applyTypeface(TextView[] views) {
        apply(views, REGULAR);
    }

    public static void applyValueTypeface(TextView[] views) {
        apply(views, BOLD);
    }

    public static void applyLabelTypeface(TextView[] views) {
        apply(views, REGULAR);
    }

    public static void applyTitleFont(TextView view) {
        apply(new TextView[]{view}, REGULAR);
    }
}
