package speech.sdk;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Day and window boundaries in local time. Health data keeps times in seconds (int) and groups
 * them into days and 30-minute windows; a long time is in milliseconds.
 */
public class DateUtils {
    public static final int DAY_SECONDS = 24 * 60 * 60;
    private static final int WINDOW_SECONDS = 30 * 60;

    /** The start of the day holding the time, as a Calendar. */
    public static Calendar startOfDay(Calendar time) {
        Calendar day = (Calendar) time.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    /** The start, in seconds, of the day holding a time in seconds. */
    public static int startOfDay(int seconds) {
        return (int) TimeUnit.MILLISECONDS.toSeconds(getDayCalendar(TimeUnit.SECONDS.toMillis(seconds))
                .getTimeInMillis());
    }

    public static int getDayStart(int seconds) {
        return startOfDay(seconds);
    }

    /** The day key of a time in seconds: the start of its day in seconds. */
    public static int toDayKey(int seconds) {
        return startOfDay(seconds);
    }

    /** The start of the day holding a time in milliseconds. */
    public static Calendar getDayCalendar(long millis) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(millis);
        return startOfDay(time);
    }

    public static Calendar getDayStart(long millis) {
        return getDayCalendar(millis);
    }

    public static boolean isSameDay(int seconds1, int seconds2) {
        return startOfDay(seconds1) == startOfDay(seconds2);
    }

    public static Calendar truncateToMinute(Calendar time) {
        Calendar minute = (Calendar) time.clone();
        minute.set(Calendar.SECOND, 0);
        minute.set(Calendar.MILLISECOND, 0);
        return minute;
    }

    /** The index of the 30-minute window holding a time in seconds. */
    public static int toWindowIndex(int seconds) {
        return seconds / WINDOW_SECONDS;
    }

    public static boolean isSameWindow(int seconds, int windowIndex) {
        return toWindowIndex(seconds) == windowIndex;
    }
}
