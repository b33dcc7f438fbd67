/*
 * Maps each sport type to the category key sent with its record; any type with no case here falls
 * to unknown.
 */
package speech.sdk;

import com.torsazo.fitness.core.data.pojo.SportType;

/**
 * The tracking category of a sport type: the activity keys the health cloud uses.
 */
public class CategoryUtils {

    public static String getCategory(SportType type) {
        // Switching on a null type throws NullPointerException.
        switch (type) {
            case IndoorRunning:
                return "indoor_running";
            case OutdoorRunning:
                return "outdoor_running";
            case OutdoorWalk:
                return "outdoor_walk";
            case OutdoorBike:
                return "outdoor_bike";
            case FreeWorkout:
                return "free_workout";
            case AutoRunning:
            // Band and automatic running share one key, so their records land in the same
            // category; the same holds for walking below.
            case BandRunning:
                return "auto_running";
            case AutoWalking:
            case BandAutoWalking:
                return "auto_walking";
            case AutoCycling:
                return "auto_cycling";
            case Swimming:
                return "swimming";
            default:
                return "unknown";
        }
    }
}
