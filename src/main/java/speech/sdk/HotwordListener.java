/*
 * Declares one callback taking the integer id of a detected hotword.
 */
package speech.sdk;

public interface HotwordListener {
    void onHotwordDetected(int hotwordId);
}
