/*
 * Wraps one native recognizer taken from a SpeechRecognizerModel. Audio frames and the start,
 * finish, cancel and interrupt signals are forwarded to that recognizer. Its silence, short-pause
 * and partial-result events come back through the overridden handlers to a DecoderListener.
 * release gives the recognizer back to the model that created it. After that, every forwarding
 * method only logs and returns, with null or 1.0 where a value is expected.
 */
package speech.sdk;

import com.torsazo.be.speech.recognizer.jni.OnlineRecognizer;
import com.torsazo.be.speech.recognizer.jni.RecognizerEventInterface;

public class OnlineDecoder extends RecognizerEventInterface {
    private DecoderListener listener;
    private OnlineRecognizer recognizer = null;
    /**
     * Kept so release can return the recognizer to the same model that created it.
     */
    private SpeechRecognizerModel decoderResource = null;
    private static final String tag = "dlq";
    /**
     * construct online decoder with listener and decoder resource
     * @param listener callback
     * @param decoderResource resource that creates and releases the recognizer
     */
    public OnlineDecoder(DecoderListener listener, SpeechRecognizerModel decoderResource) {
        // A null decoderResource fails in createRecognizer with NullPointerException. The check
        // below rejects a null listener or recognizer with RuntimeException after the handler is
        // registered.
        this.listener = listener;
        this.recognizer = decoderResource.createRecognizer();
        // Registers this object, so the native events arrive at the overridden handlers below.
        this.recognizer.SetRecognizerEventHandler(this);
        this.decoderResource = decoderResource;
        if (this.listener == null || this.recognizer == null || decoderResource == null) {
            throw new RuntimeException(tag + " is not correctly instantiate.");
        }
    }

    public void startDecoding() {
        if (this.recognizer == null) {
            DebugLogger.debug(tag, "onlineRecognizer is not available, invalid operation: start decoder");
            return;
        }
        // send start signal
        this.recognizer.StartDecoding();
    }

    public void sendShortFrames(short[] dat) {
        if (this.recognizer == null) {
            DebugLogger.debug(tag, "onlineRecognizer is not available, invalid operation: send speech frame");
            return;
        }
        // Empty arrays never reach native code; a null array throws NullPointerException here.
        if (dat.length == 0) {
            return;
        }
        // The array length is passed as the sample count, so the whole array is sent.
        this.recognizer.ReceiveFramesAsShort(dat, dat.length);
    }

    public void sendByteFrames(byte[] dat) {
        if (this.recognizer == null) {
            DebugLogger.debug(tag, "onlineRecognizer is not available, invalid operation: send speech frame");
            return;
        }
        if (dat.length == 0) {
            return;
        }
        this.recognizer.ReceiveFrames(dat, dat.length);
    }

    public String finishDecoding() {
        if (this.recognizer == null) {
            DebugLogger.debug(tag, "onlineRecognizer is not available, invalid operation: end decoder");
            return null;
        }
        // send end signal
        String result = this.recognizer.FinishDecoding();
        return result;
    }

    public void cancelDecoding() {
        if (this.recognizer == null) {
            DebugLogger.debug(tag, "onlineRecognizer is not available, invalid operation: cancelDecoding");
            return;
        }
        // send cancel signal
        this.recognizer.CancelDecoding();
    }

    public void disableSilenceDetection() {
        if (this.recognizer == null) {
            DebugLogger.debug(tag, "onlineRecognizer is not available, invalid operation: disable silence detection");
            return;
        }
        this.recognizer.DisableSilenceDetection();
    }

    public void enableConfidence() {
        if (this.recognizer == null) {
            DebugLogger.debug(tag, "onlineRecognizer is not available, invalid operation: enable confidence");
            return;
        }
        this.recognizer.EnableConfidence();
    }

    /**
     * get confidence score of the recognizer
     * @return the confidence score, or 1.0 when no recognizer is available
     */
    public float getConfidence() {
        if (this.recognizer == null) {
            DebugLogger.debug(tag, "onlineRecognizer is not available, invalid operation: get confidence");
            return 1.0f;
        }
        return this.recognizer.GetConfidenceScore();
    }

    public void interruptDecoding() {
        if (this.recognizer == null) {
            DebugLogger.debug(tag, "onlineRecognizer is not available, invalid operation: interrupt decoder");
            return;
        }
        // Calls NeedCancelDecoding, a different native call from the CancelDecoding used by
        // cancelDecoding.
        this.recognizer.NeedCancelDecoding();
    }

    public void enableEndlessStreaming() {
        if (this.recognizer == null) {
            DebugLogger.debug(tag, "onlineRecognizer is not available, invalid operation: enableEndlessStreaming");
            return;
        }
        this.recognizer.EnableEndlessStreaming();
    }

    /**
     * Calling it again does nothing, because recognizer is null after the first call.
     */
    public void release() {
        if (recognizer != null) {
            decoderResource.deleteRecognizer(recognizer);
            recognizer = null;
        }
    }

    @Override
    public void OnSilenceDetected(int totalLength, String info) {
        // Only totalLength is forwarded and info is dropped; listener is never null after
        // construction.
        listener.onSilenceDetected(totalLength);
    }

    @Override
    public void OnShortPauseDetected(int totalLength, String info) {
        listener.onShortPauseDetected(totalLength);
    }

    @Override
    public void OnPartialResult(String s, String s1) {
        listener.onPartialResult(s, s1);
    }

    public interface DecoderListener {
        void onSilenceDetected(int totalLength);

        void onPartialResult(String s, String s1);

        void onShortPauseDetected(int totalLength);
    }
}
