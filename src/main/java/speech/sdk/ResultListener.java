package speech.sdk;

/**
 * Callback interface about speech recognition result.
 */
public interface ResultListener {
    void onResult(String text);
    void onError(int errorCode);
    void onComplete();
}
