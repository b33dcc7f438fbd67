/*
 * Maps sleep scores, sleep stage types, motion types and integer degrees to color values read from
 * the app's resources through the given context. Each method is a plain lookup with a fallback
 * color for values outside its named cases, and each needs a non-null context. A null enum
 * argument makes the switch throw NullPointerException.
 */
package speech.sdk;

import android.content.Context;
import android.support.annotation.ColorInt;

import com.torsazo.health.common.data.pojo.MotionType;
import com.torsazo.sleep.data.pojo.SleepRecord;

/**
 * Provides sleep related colors.
 */
public class SleepColors {

    @ColorInt
    public static int getScoreColor(Context context, float score) {
        // Score bands: [85, 100] is high, (70, 85) is middle, and anything else uses the below
        // color, including 70, scores above 100 and NaN. Examples: 85 gives high, 84.9 gives
        // middle, 70 gives below and 101 gives below.
        return Float.compare(100f, score) >= 0
                && Float.compare(score, 85f) >= 0 ?
                context.getResources().getColor(R.color.sleep_score_high)
                : (Float.compare(85f, score) > 0
                && Float.compare(score, 70f) > 0 ?
                context.getResources().getColor(R.color.sleep_score_middle)
                : context.getResources().getColor(R.color.sleep_score_below));
    }

    @ColorInt
    public static int getSleepTypeColor(Context context, SleepRecord.TimeType type) {
        int color;
        // Only the four stage types get stage colors; InBed, InSleep, FallAsleep and any other
        // type fall back to white.
        switch (type) {
            case Awake:
                color = context.getResources().getColor(R.color.sleep_type_awake);
                break;
            case Rem:
                color = context.getResources().getColor(R.color.sleep_type_rem);
                break;
            case LightSleep:
                color = context.getResources().getColor(R.color.sleep_type_light);
                break;
            case DeepSleep:
                color = context.getResources().getColor(R.color.sleep_type_deep);
                break;
            case InBed:
            case InSleep:
            case FallAsleep:
            default:
                color = context.getResources().getColor(android.R.color.white);
                break;
        }
        return color;
    }

    @ColorInt
    public static int getMotionTypeColor(Context context, MotionType motion) {
        int color;
        // Awake, Unknown and any other motion share the awake stage color, so motion and stage
        // charts color Rem, light and deep sleep alike.
        switch (motion) {
            case Rem:
                color = context.getResources().getColor(R.color.sleep_type_rem);
                break;
            case LightSleep:
                color = context.getResources().getColor(R.color.sleep_type_light);
                break;
            case DeepSleep:
                color = context.getResources().getColor(R.color.sleep_type_deep);
                break;
            case Awake:
            case Unknown:
            default:
                color = context.getResources().getColor(R.color.sleep_type_awake);
                break;
        }
        return color;
    }

    @ColorInt
    public static int getDegreeColor(Context context, int degree) {
        int color;
        // Degrees 0 to 4 each have a color; any other value, whether negative or above 4, reuses
        // the color for 0.
        switch (degree) {
            case 0:
                color = context.getResources().getColor(R.color.degree_low);
                break;
            case 1:
                color = context.getResources().getColor(R.color.degree_good);
                break;
            case 2:
                color = context.getResources().getColor(R.color.degree_general);
                break;
            case 3:
                color = context.getResources().getColor(R.color.degree_rapid);
                break;
            case 4:
                color = context.getResources().getColor(R.color.degree_fast);
                break;
            default:
                color = context.getResources().getColor(R.color.degree_low);
                break;
        }
        return color;
    }
}
