/*
 * Pace reading: a BaseSample with a public constructor and nothing added.
 */
package speech.sdk;

public class PaceSample extends BaseSample {
    public PaceSample(long timestampMs, float rawValue) {
        super(timestampMs, rawValue);
    }
}
