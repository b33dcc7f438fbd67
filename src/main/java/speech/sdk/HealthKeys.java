/*
 * Translates between numeric data and activity type codes and fixed lowercase string keys, in both
 * directions, going through the DataType and ActivityType enums. Each to-key method first converts
 * the int with the enum's from method and then switches on the constant. Each from-key method
 * switches directly on the string. The two pairs are mirror tables: a key produced by one side is
 * recognized by the other. Anything unmapped becomes an empty string on the way out and the
 * Unknown constant on the way back.
 */
package speech.sdk;

import com.torsazo.health.common.data.pojo.ActivityType;
import com.torsazo.health.common.data.pojo.DataType;

public final class HealthKeys {
    /**
     * Returns the key for a numeric data type code: a code that DataType.from maps to Step yields
     * "step_count". Types without an entry, including Unknown, yield an empty string.
     */
    public static String dataTypeToKey(int from) {
        DataType type = DataType.from(from);
        switch (type) {
            case Step:
                return "step_count";
            case HeartRate:
                return "heart_rate";
            case Motion:
                return "sleep_motion";
            case Calorie:
                return "calorie";
            case Distance:
                return "distance";
            case PeriodEvent:
                return "period_event";
            case PeriodCycleLength:
                return "period_cycle_length";
            case PeriodMenstruationLength:
                return "period_menstruation_length";
            default:
                return "";
        }
    }

    /**
     * Inverse of dataTypeToKey. Matching is exact and case-sensitive, so "Step_Count" gives
     * Unknown. A null key throws NullPointerException because a string switch dereferences it.
     */
    public static DataType keyToDataType(String key) {
        switch (key) {
            case "step_count":
                return DataType.Step;
            case "heart_rate":
                return DataType.HeartRate;
            case "sleep_motion":
                return DataType.Motion;
            case "calorie":
                return DataType.Calorie;
            case "distance":
                return DataType.Distance;
            case "period_event":
                return DataType.PeriodEvent;
            case "period_cycle_length":
                return DataType.PeriodCycleLength;
            case "period_menstruation_length":
                return DataType.PeriodMenstruationLength;
            default:
                return DataType.Unknown;
        }
    }

    /**
     * Uses the same scheme for activity types: an unlisted type gives an empty string, which
     * keyToActivityType maps back to Unknown.
     */
    public static String activityTypeToKey(int from) {
        ActivityType activityType = ActivityType.from(from);
        switch (activityType) {
            case IndoorRunning:
                return "indoor_running";
            case OutdoorWalk:
                return "outdoor_walk";
            case OutdoorRunning:
                return "outdoor_running";
            case OutdoorBike:
                return "outdoor_bike";
            case FreeWorkout:
                return "free_workout";
            case AutoCycling:
                return "auto_cycling";
            case AutoRunning:
                return "auto_running";
            case AutoWalking:
                return "auto_walking";
            case AutoSleep:
                return "auto_sleep";
            default:
                return "";
        }
    }

    public static ActivityType keyToActivityType(String key) {
        switch (key) {
            case "indoor_running":
                return ActivityType.IndoorRunning;
            case "outdoor_walk":
                return ActivityType.OutdoorWalk;
            case "outdoor_running":
                return ActivityType.OutdoorRunning;
            case "outdoor_bike":
                return ActivityType.OutdoorBike;
            case "free_workout":
                return ActivityType.FreeWorkout;
            case "auto_cycling":
                return ActivityType.AutoCycling;
            case "auto_running":
                return ActivityType.AutoRunning;
            case "auto_walking":
                return ActivityType.AutoWalking;
            case "auto_sleep":
                return ActivityType.AutoSleep;
            default:
                return ActivityType.Unknown;
        }
    }
}
