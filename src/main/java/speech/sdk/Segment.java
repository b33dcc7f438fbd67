/*
 * Immutable value that pairs an int level with the float values where it starts and ends.
 */
package speech.sdk;

public class Segment {
    public final int level;
    public final float startValue;
    public final float endValue;

    public Segment(int level, float startValue, float endValue) {
        this.level = level;
        this.startValue = startValue;
        this.endValue = endValue;
    }
}
