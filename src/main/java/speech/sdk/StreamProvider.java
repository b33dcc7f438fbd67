package speech.sdk;

/**
 * Hands out the audio stream a recognition reads from.
 */
public interface StreamProvider {
    AudioStream getStream();
}
