package speech.sdk;

/**
 * An interface to be called by the recognizer with recognition events.
 */
public interface RecognitionCallback {
    /**
     * Called when error occurs.
     */
    void onError(int errorCode);

    /**
     * TaskCallbackHandler ignores every call except onCancel once it has been canceled.
     */
    void onPartialTranscription(String partialResult);

    void onRemoteSilenceDetected();

    void onFinalTranscription(String finalResult);

    void onCancel();

    void onResult(String result);
}
