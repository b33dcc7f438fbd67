/*
 * Heart-rate point that also carries its HeartRateLevel. As a TimedSample it reads the inherited
 * timestamp as milliseconds and the inherited value as the sample value.
 */
package speech.sdk;

import com.torsazo.health.common.data.pojo.HeartRateLevel;

public class LevelSample extends SleepPoint implements TimedSample {
    public final HeartRateLevel level;

    public LevelSample(long timestampMs, int heartRate, HeartRateLevel level) {
        super(timestampMs, heartRate);
        this.level = level;
    }

    @Override
    public double getSeconds() {
        // Example: 90,500 gives 90.5 seconds.
        return ((double) this.timestamp) / 1000.0d;
    }

    @Override
    public double getValue() {
        return (double) this.value;
    }
}
