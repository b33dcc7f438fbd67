/*
 * Dictation recognizer on the same /websocket/asr endpoint as the ASR one, distinguished by adding
 * enable_dictation to the start request. It rejects a null or empty app key and, like the ASR
 * recognizer, closes the socket and ends the session after each final transcription.
 */
package speech.sdk;

import android.text.TextUtils;

import com.torsazo.speech.RecognizerParams;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class DictationRecognizer extends AbstractRecognizer {
    private final static String logTag = "[SpeechSDK]" + DictationRecognizer.class.getSimpleName();

    public DictationRecognizer(RecognizerParams params){
        super(params);
        // TextUtils.isEmpty rejects both null and empty keys, after the base constructor has
        // already configured the encoder.
        if (TextUtils.isEmpty(mParams.appKey))
            throw new RuntimeException(logTag + "You cannot call this recognizer without authentic key");
        new DictationEventListener();
        mListener = new DictationEventListener();
    }

    /**
     * @return start request parameters
     */
    @Override
    protected Map<String, Object> buildStartParams() {
        // The key is added after extras were copied, so an extra named enable_dictation is
        // overridden with "enable".
        Map<String, Object> start = super.buildStartParams();
        start.put("enable_dictation", "enable");
        return start;
    }

    @Override
    protected URI getWebSocketUri() {
        // Null is returned when the URL fails to parse.
        URI uri = null;
        try {
            String serverUrl = getServerUrl() + "/websocket/asr?is_oversea=" + DeviceConfig.isGlobalRom();
            DebugLogger.debug(logTag, "CALL " + serverUrl);
            uri = new URI(serverUrl);
        } catch (URISyntaxException ex) {
            DebugLogger.errorWithThrowable(logTag, ex.getMessage(), ex);
        }
        return uri;
    }

    /**
     * Listener for online results
     */
    class DictationEventListener extends WebSocketEventListener {
        @Override
        public void onSpeechEnd(String text) {
            // Event 11 and the close follow the base handling for both empty and non-empty text.
            super.onSpeechEnd(text);
            if (VoiceSessionLogger.getInstance().getSession() != null) {
                VoiceSessionLogger.getInstance().getSession().addEventType(11);
            }
            DebugLogger.info(logTag, "DictationWebSocketEventListener onFinalTranscription send close");
            closeSocket(false);
            VoiceSessionLogger.getInstance().endSession();
        }
    }
}
