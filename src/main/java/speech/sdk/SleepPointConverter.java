/*
 * Turns a sleep record's samples into points, one per sample in the record's order, with each
 * value rounded to the nearest integer.
 */
package speech.sdk;

import com.torsazo.sleep.data.pojo.SleepRecord;

import java.util.LinkedList;
import java.util.List;

/**
 * Converts sleep record to sleep series.
 */
public class SleepPointConverter {

    public static List<SleepPoint> toSleepPoints(SleepRecord record) {
        List<SleepPoint> result = new LinkedList<SleepPoint>();
        // A null record or a null sample list yields an empty list, never null.
        if (record != null && record.getSamples() != null) {
            for (SleepSample point : record.getSamples()) {
                result.add(new SleepPoint(point.timestamp, Math.round(point.value)));
            }
        }
        return result;
    }
}
