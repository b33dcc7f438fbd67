/*
 * Common view of a reading as a time in seconds and a double value.
 */
package speech.sdk;

public interface TimedSample {
    double getSeconds();

    double getValue();
}
