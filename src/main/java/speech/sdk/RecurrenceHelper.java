package speech.sdk;

import com.torsazo.ticwear.apps.calendar.EventRecurrence;

/**
 * Counts what a repeat rule yields.
 */
public class RecurrenceHelper {
    /** The number of instances a COUNT rule yields (a rule without COUNT yields 0 here). */
    public static int countInstances(EventRecurrence recurrence) {
        return Math.max(recurrence.count, 0);
    }
}
