package speech.sdk;

import java.util.Calendar;
import java.util.Date;

/**
 * Day and month bounds in local time for the history screens: a range runs from its first
 * millisecond to the first millisecond of the next day or month.
 */
public class DateRanges {

    private static Calendar dayStart(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static Date startOf(Date date) {
        return dayStart(date).getTime();
    }

    public static Date endOf(Date date) {
        Calendar c = dayStart(date);
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static Date getStart(Date date) {
        return startOf(date);
    }

    public static Date getEnd(Date date) {
        return endOf(date);
    }

    public static Date startOfMonth(Date date) {
        Calendar c = dayStart(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static Date endOfMonth(Date date) {
        Calendar c = dayStart(startOfMonth(date));
        c.add(Calendar.MONTH, 1);
        return c.getTime();
    }
}
