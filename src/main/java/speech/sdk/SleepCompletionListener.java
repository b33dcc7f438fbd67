/*
 * Callback with a single argument-free completion notification.
 */
package speech.sdk;

public interface SleepCompletionListener {
    void onCompleted();
}
