/*
 * Callback interface for recognition events: lifecycle steps, final and partial text, volume in
 * dB, and failures by code or message.
 */
package speech.sdk;

/**
 * Receives recognition events.
 */
public interface RecognizerListener {

    void onReady();

    void onStop();

    void onCancel();

    void onEnd();

    void onResult(String result);

    void onPartialResult(String partialRes);

    void onVolume(double dB);

    void onError(int errorCode);

    void onFinish();

    void onFailure(String message);
}
