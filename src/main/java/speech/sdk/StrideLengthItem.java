package speech.sdk;

import android.content.Context;

import java.util.Locale;

/**
 * The average stride of the share grid, given in m and shown in the user's units.
 */
public class StrideLengthItem extends SportDataItem {

    public StrideLengthItem(long timestamp, int precision, float metres) {
        super(timestamp, null, precision, metres);
    }

    @Override
    public String formatValue(Context context, boolean imperial) {
        return String.format(Locale.US, "%.2f", StepLengthUtils.convertLength(value, imperial));
    }

    @Override
    public String getUnit(Context context, boolean imperial) {
        return StepLengthUtils.getStepLengthUnit(context, imperial);
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(R.string.sport_data_stride);
    }
}
