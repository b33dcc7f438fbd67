package speech.sdk;

import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

import java.util.List;

/**
 * Turns a session's samples into the points a chart or a store keeps: filter sees each sample with
 * the last point it emitted and returns the next point, or null to skip the sample.
 */
public abstract class PointFilter<T> {

    protected abstract void reset();

    @Nullable
    protected abstract T filter(@Nullable T last, long timestampMs, SportPoint sample);

    /**
     * The sample stamped at timestamp (absolute, in milliseconds) as a point of the session from
     * start to end: its time becomes the offset from start. Null when it lies outside the session.
     */
    @Nullable
    public static SportPoint normalize(SportPoint source, long timestamp, long start, long end,
                                       @Nullable List<Pair<Long, Long>> pauseRanges) {
        if (timestamp < start || timestamp > end) {
            return null;
        }
        source.time = timestamp - start;
        return source;
    }

    /** A point is kept when its offset is not negative and it was not taken during a pause. */
    public static boolean isValid(long offset, long timestamp, long start,
                                  @Nullable List<Pair<Long, Long>> pauseRanges) {
        if (offset < 0 || timestamp < start) {
            return false;
        }
        if (pauseRanges != null) {
            for (Pair<Long, Long> pause : pauseRanges) {
                if (timestamp > pause.first && timestamp < pause.second) {
                    return false;
                }
            }
        }
        return true;
    }
}
