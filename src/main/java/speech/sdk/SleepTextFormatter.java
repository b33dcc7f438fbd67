/*
 * Builds user-facing sleep strings: durations in hours and minutes, clock times that follow the
 * device's 12- or 24-hour setting, and localized descriptions of sleep record time types and
 * motion types. All text comes from the context's string resources or from Android's DateFormat.
 */
package speech.sdk;

import android.content.Context;
import android.text.format.DateFormat;

import com.torsazo.health.common.data.pojo.MotionType;
import com.torsazo.sleep.data.pojo.SleepRecord;

import java.util.Calendar;
import java.util.Date;

/**
 * Provides sleep status UI text.
 */
public class SleepTextFormatter {

    public static CharSequence formatDuration(Context context, int totalMinutes) {

        // Integer division splits the total. For example, 135 gives 2 and 15 and uses the
        // hour-and-minute string, while 45 gives 0 hours and uses the minute-only string.
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        return hours > 0 ?
                context.getString(R.string.sleep_in_hour_minutes, hours, minutes) :
                context.getString(R.string.sleep_in_minutes, minutes);
    }

    public static CharSequence formatTimeMillis(Context context, long value) {
        // Calendar.getInstance uses the default time zone, so the same millis can show different
        // clock times on devices set to different zones.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(value);
        return formatClock(context, calendar);
    }

    public static CharSequence formatClock(Context context, Calendar calendar) {
        // The 12-hour pattern adds the AM/PM marker, and both patterns pad hours and minutes to
        // two digits, e.g. 07:05 or 07:05 PM.
        return DateFormat.is24HourFormat(context) ? DateFormat.format("HH:mm", calendar)
                : DateFormat.format("hh:mm a", calendar);
    }

    public static CharSequence formatClock(Context context, Date date) {
        return DateFormat.is24HourFormat(context) ? DateFormat.format("HH:mm", date)
                : DateFormat.format("hh:mm a", date);
    }

    public static String getSleepTypeDescription(Context context, SleepRecord.TimeType type) {
        int res;
        // Each of the seven time types has its own description string.
        switch (type) {
            case InBed:
                res = R.string.time_type_desc_in_bed;
                break;
            case InSleep:
                res = R.string.time_type_desc_in_sleep;
                break;
            case FallAsleep:
                res = R.string.time_type_desc_fall_asleep;
                break;
            case Awake:
                res = R.string.time_type_desc_awake;
                break;
            case Rem:
                res = R.string.time_type_desc_rem;
                break;
            case LightSleep:
                res = R.string.time_type_desc_light_sleep;
                break;
            case DeepSleep:
                res = R.string.time_type_desc_deep_sleep;
                break;
            default:
                res = 0;
                break;
        }
        return context.getString(res);
    }

    public static String getMotionTypeDescription(Context context, MotionType type) {
        int res;
        // Unknown and unlisted motions reuse the awake description, matching the fallback in
        // SleepColors.getMotionTypeColor.
        switch (type) {
            case Awake:
                res = R.string.time_type_desc_awake;
                break;
            case Rem:
                res = R.string.time_type_desc_rem;
                break;
            case LightSleep:
                res = R.string.time_type_desc_light_sleep;
                break;
            case DeepSleep:
                res = R.string.time_type_desc_deep_sleep;
                break;
            case Unknown:
            default:
                res = R.string.time_type_desc_awake;
                break;
        }
        return context.getString(res);
    }
}
