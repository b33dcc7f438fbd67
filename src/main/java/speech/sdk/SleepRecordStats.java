/*
 * Reads the first one or two samples of a sleep record, truncating their values to int and
 * returning -1 for a missing record or sample.
 */
package speech.sdk;

import com.torsazo.sleep.data.pojo.SleepRecord;

public class SleepRecordStats {
    public static int getFirstSegmentValue(SleepRecord record) {
        SleepSample segment = record == null ? null : record.getFirstSample();
        return record == null || segment == null ? -1 : (int) segment.value;
    }

    /**
     * The record must be non-null here. Example: sample values 60.7 and 72.2 truncate to 60 and 72
     * and give 12; a missing or negative sample gives -1.
     */
    public static int getSegmentDelta(SleepRecord record) {
        SleepSample seg1 = record.getFirstSample();
        SleepSample seg2 = record.getSecondSample();
        int firstSegValue = seg1 == null ? -1 : (int) seg1.value;
        int secondSegValue = seg2 == null ? -1 : (int) seg2.value;
        return secondSegValue < 0 || firstSegValue < 0
                ? -1 : Math.abs(firstSegValue - secondSegValue);
    }
}
