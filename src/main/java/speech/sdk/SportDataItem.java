package speech.sdk;

import android.content.Context;

import com.torsazo.fitness.core.data.pojo.SportDataType;

/**
 * One figure of a sport record's share grid: its kind, value (in the record's units) and when it
 * was taken; precision is the number of decimals a plain value shows.
 */
public class SportDataItem {
    public final long timestamp;
    public final SportDataType type;
    public final int precision;
    public final float value;

    public SportDataItem(long timestamp, SportDataType type, int precision, float value) {
        this.timestamp = timestamp;
        this.type = type;
        this.precision = precision;
        this.value = value;
    }

    public String formatValue(Context context, boolean imperial) {
        return SportFormatter.formatValue(type, value, imperial);
    }

    public String getUnit(Context context, boolean imperial) {
        return SportFormatter.getUnit(context.getResources(), imperial, type);
    }

    public String getLabel(Context context) {
        int[] labels = {R.string.sport_data_duration, R.string.sport_data_distance, R.string.sport_data_calorie,
                R.string.sport_data_heart_rate, R.string.sport_data_pace, R.string.sport_data_speed,
                R.string.sport_data_distance, R.string.sport_data_pace, R.string.swim_pool_length, R.string.swim_trips};
        return context.getString(labels[type.ordinal()]);
    }
}
