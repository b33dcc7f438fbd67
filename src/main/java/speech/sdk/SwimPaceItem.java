package speech.sdk;

import com.torsazo.fitness.core.data.pojo.SportDataType;

/**
 * The swim pace of the share grid, in seconds per 100 m (from the swim's segments).
 */
public class SwimPaceItem extends SportDataItem {

    public SwimPaceItem(long timestamp, int precision, float secondsPer100m) {
        super(timestamp, SportDataType.SwimPace, precision, secondsPer100m);
    }
}
