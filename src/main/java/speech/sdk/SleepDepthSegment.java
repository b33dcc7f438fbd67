/*
 * Mutable time span tagged with a motion depth and the depth that follows it; both depths default
 * to Unknown when the no-argument constructor is used.
 */
package speech.sdk;

import com.torsazo.health.common.data.pojo.MotionType;

import java.util.Locale;

public class SleepDepthSegment {
    public MotionType depth = MotionType.Unknown;
    public MotionType nextDepth = MotionType.Unknown;
    public long startTime;
    public long endTime;
    public SleepDepthSegment() {}

    public SleepDepthSegment(long startTime, long endTime,
                             MotionType depth, MotionType nextDepth) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.depth = depth;
        this.nextDepth = nextDepth;
    }

    @Override
    public String toString() {
        // Prints the span as half-open [start, end), formatting the numbers with the default
        // locale.
        return String.format(Locale.getDefault(),
                "SleepDepth %s, nextDepth %s [%d, %d)", depth, nextDepth, startTime, endTime);
    }
}
