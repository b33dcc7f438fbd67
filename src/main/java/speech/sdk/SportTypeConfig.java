/*
 * Builds, when the class loads, one table from each SportType to its name string, icon and share
 * background resources, and serves it through a single shared instance. Every type gets the same
 * icon and background; only the name varies.
 */
package speech.sdk;

import com.torsazo.fitness.core.data.pojo.SportType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Each sport type's name, icon and share background.
 */
public class SportTypeConfig {
    private static final SportTypeConfig instance = new SportTypeConfig();
    private final Map<SportType, Entry> entries = new EnumMap<>(SportType.class);

    public static class Entry {
        public final int nameRes;
        public final int iconRes;
        public final int backgroundRes;

        Entry(int nameRes, int iconRes, int backgroundRes) {
            this.nameRes = nameRes;
            this.iconRes = iconRes;
            this.backgroundRes = backgroundRes;
        }
    }

    private SportTypeConfig() {
        // The names are looked up by ordinal, so their order must follow SportType's declaration
        // order. A type with ordinal 12 or higher would throw ArrayIndexOutOfBoundsException here.
        int[] names = {R.string.sport_type_unknown, R.string.sport_type_indoor_running,
                R.string.sport_type_outdoor_running, R.string.sport_type_outdoor_walk,
                R.string.sport_type_outdoor_bike, R.string.sport_type_swimming,
                R.string.sport_type_free_workout, R.string.sport_type_band_running,
                R.string.sport_type_band_walking, R.string.sport_type_auto_running,
                R.string.sport_type_auto_walking, R.string.sport_type_auto_cycling};
        for (SportType type : SportType.values()) {
            entries.put(type, new Entry(names[type.ordinal()], R.drawable.ic_sport_type, R.color.health_sport_share_run_bg));
        }
    }

    public static SportTypeConfig getInstance() {
        return instance;
    }

    /**
     * Returns the map itself, not a copy, so a caller's change is seen by every other user.
     */
    public Map<SportType, Entry> getEntries() {
        return entries;
    }
}
