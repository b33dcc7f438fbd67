/*
 * Turns sport figures into display text and unit labels, converting metric record values to miles
 * and yards when imperial is asked. formatValue and getUnit switch over the same kinds, so a value
 * and its unit stay in step, and Locale.US keeps the decimal point fixed.
 */
package speech.sdk;

import android.content.res.Resources;

import com.torsazo.fitness.core.data.pojo.SportDataType;

import java.util.Locale;

/**
 * Sport figures as text in the user's units. Values come in the records' units: distance and pool
 * length in m, speed in km/h, pace in seconds per km, swim pace in seconds per 100 m, duration in
 * ms, calories in kcal.
 */
public class SportFormatter {
    /**
     * Kilometres per mile and metres per yard.
     */
    private static final float MILE = 1.609344f;
    private static final float YARD = 0.9144f;

    public static String formatValue(SportDataType type, float value, boolean imperial) {
        switch (type) {
            case Distance:
                // Metres become km, then miles: 16093 m shows as 10.00 in imperial.
                return String.format(Locale.US, "%.2f", value / 1000f / (imperial ? MILE : 1f));
            case Speed:
                return String.format(Locale.US, "%.1f", value / (imperial ? MILE : 1f));
            case Pace:
                // Seconds per km times km per mile gives seconds per mile: 300 s/km becomes 482.8,
                // rounded to 483, shown as 8'03".
                return clock(Math.round(value * (imperial ? MILE : 1f)));
            case SwimPace:
                // Seconds per 100 m times 0.9144 gives seconds per 100 yd.
                return clock(Math.round(value * (imperial ? YARD : 1f)));
            case SwimDistance:
            case SwimPoolLength:
                return String.valueOf(Math.round(value / (imperial ? YARD : 1f)));
            case Duration:
                // Milliseconds are truncated to whole seconds, and hours do not wrap at 24.
                long seconds = (long) value / 1000;
                return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
            // Calories, heart rate and trip counts show as rounded whole numbers.
            default:
                return String.valueOf(Math.round(value));
        }
    }

    /** h:mm:ss; compact drops the hours of a duration under one hour. */
    public static String formatDuration(long ms, boolean compact) {
        long seconds = ms / 1000;
        // 3599999 ms is 3599 s, shown compact as 59:59; from 3600 s on the hours show, so 3600000
        // ms gives 1:00:00.
        if (compact && seconds < 3600) {
            return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static String clock(int seconds) {
        return String.format(Locale.US, "%d'%02d\"", seconds / 60, seconds % 60);
    }

    public static String getUnit(Resources resources, boolean imperial, SportDataType type) {
        switch (type) {
            case Distance:
                return resources.getString(imperial ? R.string.sport_unit_mile : R.string.sport_unit_km);
            case Speed:
                return resources.getString(imperial ? R.string.sport_unit_mph : R.string.sport_unit_kmh);
            case Pace:
                return resources.getString(imperial ? R.string.sport_unit_pace_mile : R.string.sport_unit_pace_km);
            case SwimPace:
                return resources.getString(imperial ? R.string.sport_unit_pace_100yd : R.string.sport_unit_pace_100m);
            case SwimDistance:
            case SwimPoolLength:
                return resources.getString(imperial ? R.string.sport_unit_yard : R.string.sport_unit_metre);
            case HeartRate:
                return resources.getString(R.string.health_sport_data_unit_heartrate);
            case Calorie:
                return resources.getString(R.string.sport_unit_kcal);
            default:
                // Duration and trips have no unit text.
                return "";
        }
    }
}
