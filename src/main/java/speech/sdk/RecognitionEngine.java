package speech.sdk;

/**
 * Interface for different types of recognizers.
 */
public interface RecognitionEngine {
    void start();
    /**
     * Takes raw bytes; RecordingRecognitionEngine converts them to shorts.
     */
    void feedAudio(byte[] buffer);
    void stopAndWaitForResult();
    void cancel();
}
