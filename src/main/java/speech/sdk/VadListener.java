package speech.sdk;

/**
 * Told by a voice activity detector where speech starts, and of silence before or after it.
 */
public interface VadListener {
    void onSpeechStart();

    void onLeadingSilence();

    void onTrailingSilence();
}
