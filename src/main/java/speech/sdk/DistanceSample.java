/*
 * Distance reading: a BaseSample with a public constructor and nothing added.
 */
package speech.sdk;

public class DistanceSample extends BaseSample {
    public DistanceSample(long timestampMs, float rawValue) {
        super(timestampMs, rawValue);
    }
}
