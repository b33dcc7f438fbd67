/*
 * Derives per-record averages from a sport record's totals and builds the share grid's figures
 * from them. Each calc method returns 0 when a divisor or a needed total is not positive, so the
 * -1 of a missing field never reaches a division, and the get methods forward to them.
 * getDataItems walks GROUPS, a fixed table of figure kinds per sport group, and fills each cell
 * through valueOf. valueOf reads raw kinds from the record's fields and sends derived kinds
 * through the calc methods.
 */
package speech.sdk;

import android.os.SystemClock;

import com.torsazo.fitness.core.data.pojo.SportDataType;
import com.torsazo.fitness.core.data.pojo.SportType;

/**
 * A sport record's averages from its totals (time in ms, distance in m, steps); 0 where the
 * record lacks what a value needs.
 */
public class SportCalculator {

    /** Seconds per km. */
    public static float calcPace(SportRecordModel record) {
        // Time in ms over distance in m equals seconds per km: 300000 ms over 1000 m gives 300.
        return record.time > 0 && record.distance > 0 ? record.time / (float) record.distance : 0f;
    }

    /** km/h. */
    public static float calcSpeed(SportRecordModel record) {
        // d * 3600 / t turns m and ms into km/h: 5000 m in 1800000 ms gives 10.
        return record.time > 0 && record.distance > 0 ? record.distance * 3600f / record.time : 0f;
    }

    /** Steps per minute. */
    public static int calcStrideFrequency(SportRecordModel record) {
        // 3000 steps in 1800000 ms gives round(100.0) = 100 steps per minute.
        return record.time > 0 && record.step > 0 ? Math.round(record.step * 60000f / record.time) : 0;
    }

    /** m per step. */
    public static float calcStride(SportRecordModel record) {
        return record.step > 0 && record.distance > 0 ? record.distance / (float) record.step : 0f;
    }

    /** The share grid's figures of each group of sports (Converter.toIndex): route, ride, swim, other. */
    private static final SportDataType[][] GROUPS = {
            {SportDataType.Duration, SportDataType.Distance, SportDataType.Pace, SportDataType.Calorie, SportDataType.HeartRate},
            {SportDataType.Duration, SportDataType.Distance, SportDataType.Speed, SportDataType.Calorie, SportDataType.HeartRate},
            {SportDataType.Duration, SportDataType.SwimDistance, SportDataType.SwimPace, SportDataType.Calorie,
                    SportDataType.SwimTrips, SportDataType.SwimPoolLength},
            {SportDataType.Duration, SportDataType.Distance, SportDataType.Calorie, SportDataType.HeartRate}};

    public static float getAveragePace(SportRecordModel record) {
        return calcPace(record);
    }

    public static int getStrideFrequency(SportRecordModel record) {
        return calcStrideFrequency(record);
    }

    public static float getStrideLength(SportRecordModel record) {
        return calcStride(record);
    }

    public static int getItemCount(SportType type) {
        // The index Converter.toIndex gives for the type picks the GROUPS row, so the count
        // matches the row getDataItems builds for that group.
        return GROUPS[Converter.toIndex(type)].length;
    }

    /** Every group's figures, with this record's values. */
    public static SportDataItem[][] getDataItems(SportRecordModel record) {
        // One elapsed-realtime stamp (time since boot, not wall time) is shared by every item, and
        // precision is always 0.
        long now = SystemClock.elapsedRealtime();
        SportDataItem[][] items = new SportDataItem[GROUPS.length][];
        for (int group = 0; group < GROUPS.length; group++) {
            items[group] = new SportDataItem[GROUPS[group].length];
            for (int i = 0; i < GROUPS[group].length; i++) {
                items[group][i] = new SportDataItem(now, GROUPS[group][i], 0, valueOf(record, GROUPS[group][i]));
            }
        }
        return items;
    }

    /**
     * Raw kinds pass the stored field through as is, including -1 for a missing one; only Pace,
     * Speed and SwimPace are guarded to 0.
     */
    private static float valueOf(SportRecordModel record, SportDataType type) {
        switch (type) {
            case Duration:
                return record.time;
            case Distance:
                return record.distance;
            case Calorie:
                return record.calorie;
            case HeartRate:
                return record.heart;
            case Pace:
                return calcPace(record);
            case Speed:
                return calcSpeed(record);
            case SwimDistance:
                return record.swimTrips * record.swimPoolLength;
            case SwimPace: {
                // Seconds per 100 m, as SwimPaceItem and SportFormatter take it.
                float swimDistance = record.swimTrips * record.swimPoolLength;
                // t / (10 * d) turns ms and m into seconds per 100 m: 20 trips of a 25 m pool, 500
                // m, in 600000 ms gives 120.
                return record.time > 0 && swimDistance > 0 ? record.time / (10f * swimDistance) : 0f;
            }
            case SwimPoolLength:
                return record.swimPoolLength;
            case SwimTrips:
                return record.swimTrips;
            default:
                return 0f;
        }
    }
}
