/*
 * Relays recognition events from an engine and voice activity events from the VAD to a caller's
 * listener, and asks the owning SpeechRecognizer to stop or cancel when an event ends the task. A
 * volatile canceled flag, set by cancel, gates every forwarding method except onCancel, so nothing
 * reaches the listener once the recognizer has canceled this handler. Being volatile, a cancel
 * made on one thread is seen by event calls made on another.
 */
package speech.sdk;

/**
 * Recognition task callback that will handle the callback event.
 */
public class TaskCallbackHandler implements RecognitionCallback, VadListener {
    private static final String TAG
            = "[SpeechSDK]" + TaskCallbackHandler.class.getSimpleName();
    private volatile boolean canceled;

    private RecognizerListener listener;
    private SpeechRecognizer recognizer; // reference to parent recognizer.

    public TaskCallbackHandler(RecognizerListener listener, SpeechRecognizer recognizer) {
        canceled = false;
        this.listener = null;
        this.recognizer = null;

        this.listener = listener;
        this.recognizer = recognizer;
        // Both arguments are required; a null for either one fails construction.
        if (this.recognizer == null || this.listener == null) {
            throw new RuntimeException(TAG + " RecognizerCallback does not initiated correctly");
        }
    }

    public void cancel() {
        canceled = true;
    }

    @Override
    public void onPartialTranscription(String partialResult) {
        if (!canceled) {
            DebugLogger.info(TAG, "onPartialTranscription partialResult: " + partialResult);
            listener.onResult(partialResult);
        }
    }

    @Override
    public void onRemoteSilenceDetected() {
        if (!canceled) {
            DebugLogger.info(TAG, "onRemoteSilenceDetected");
            // Remote silence ends the task gracefully: the listener is told first, and then a stop
            // is queued.
            listener.onEnd();
            recognizer.stopRecognition();
        }
    }

    @Override
    public void onFinalTranscription(String finalResult) {
        if (!canceled) {
            DebugLogger.info(TAG, "onFinalTranscription " + finalResult);
            // A null or empty final text is reported as error code 4 instead. onError also queues
            // a cancel, so the stop queued next finds no running task and does nothing.
            if (finalResult != null && !finalResult.isEmpty()) {
                listener.onPartialResult(finalResult);
            } else {
                onError(4);
            }
            recognizer.stopRecognition();
        }
    }

    @Override
    public void onResult(String result) {
        if (!canceled) {
            DebugLogger.info(TAG, "onResult " + result);
            listener.onFailure(result);
        }
    }

    @Override
    public void onError(int errorCode) {
        if (!canceled) {
            DebugLogger.info(TAG, "onError errorCode:" + errorCode);
            listener.onError(errorCode);
            // Errors cancel rather than stop. When this is the recognizer's current handler,
            // cancelRecognition also sets its canceled flag, so later events are dropped.
            recognizer.cancelRecognition();
        }
    }

    @Override
    public void onCancel() {
        // Only logs, whether or not the handler is canceled.
        DebugLogger.debug(TAG, "onCancel");
    }

    @Override
    public void onSpeechStart() {
        if (!canceled) {
            listener.onFinish();
            DebugLogger.info(TAG, "onSpeechDetected");
        }
    }

    @Override
    public void onLeadingSilence() {
        if (!canceled) {
            DebugLogger.info(TAG, "onBeginSilenceDetected");
            listener.onCancel();
        }
    }

    @Override
    public void onTrailingSilence() {
        if (!canceled) {
            DebugLogger.info(TAG, "onEndSilenceDetected");
            // The stop is queued before the listener hears onStop, and the stop itself runs later
            // on the recognizer's executor.
            recognizer.stopRecognition();
            listener.onStop();
        }
    }
}
