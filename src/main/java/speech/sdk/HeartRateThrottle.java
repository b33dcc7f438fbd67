/*
 * Point filter that emits a throttled point only when the sample's distance passes 1 and moves
 * forward. Each point records the step since the last emitted distance, multiplied by the scale.
 */
package speech.sdk;

import android.support.annotation.Nullable;

import java.math.BigDecimal;

public class HeartRateThrottle extends PointFilter<ThrottledPoint> {
    private float lastValue;
    private int scale;

    @Override
    protected void reset() {
        // After reset, the first emitted point's step is its whole distance.
        this.lastValue = 0.0f;
    }

    @Override
    @Nullable
    protected ThrottledPoint filter(@Nullable ThrottledPoint data, long timestampMs, SportPoint sample) {
        // Only emit a point once the value has passed 1 and grown beyond the last emitted one.
        if (sample.distance < 1.0f || sample.distance <= this.lastValue) {
            return null;
        }
        // Decimal strings keep the step exact: last 1.1, now 1.3, scale 100 gives 20. intValue
        // truncates toward zero. Before setScale the scale is 0, so every step is 0.
        ThrottledPoint item = new ThrottledPoint(sample.distance, sample.speed, new BigDecimal(Float.toString(sample.distance)).subtract(new BigDecimal(Float.toString(this.lastValue))).multiply(BigDecimal.valueOf(this.scale)).intValue());
        this.lastValue = sample.distance;
        return item;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
