/*
 * A share-grid item for cadence. It is stored with no SportDataType and shown rounded to whole
 * steps per minute, in the same unit whether or not imperial is set.
 */
package speech.sdk;

import android.content.Context;

/**
 * The cadence of the share grid, in steps per minute.
 */
public class StrideFrequencyItem extends SportDataItem {

    public StrideFrequencyItem(long timestamp, int precision, int stepsPerMinute) {
        // The null type leaves the item untyped, so its label and unit come only from the
        // overrides below.
        super(timestamp, null, precision, stepsPerMinute);
    }

    @Override
    public String formatValue(Context context, boolean imperial) {
        return String.valueOf(Math.round(value));
    }

    @Override
    public String getUnit(Context context, boolean imperial) {
        return context.getString(R.string.sport_unit_steps_per_minute);
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(R.string.sport_data_cadence);
    }
}
