/*
 * Recognizer for the /websocket/asr endpoint that, after each final transcription, also closes the
 * socket and ends the session. It requires an app key and swaps in its own listener after the base
 * constructor.
 */
package speech.sdk;

import com.torsazo.speech.RecognizerParams;

import java.net.URI;
import java.net.URISyntaxException;

public class AsrRecognizer extends AbstractRecognizer{
    public AsrRecognizer(RecognizerParams params){
        super(params);
        // Checked after super(), so configure errors surface first; a null key throws, but an
        // empty one passes.
        if (params.appKey == null)
            throw new RuntimeException("[SpeechSDK]" + "TorsazoSemanticRecognizer" +
                    "You cannot call this recognizer without authentic key");
        mListener = new AsrEventListener();
    }

    @Override
    protected URI getWebSocketUri() {
        // Stays null if the built URL is not a valid URI.
        URI uri = null;
        try {
            String serverUrl = getServerUrl() + "/websocket/asr?is_oversea=" + DeviceConfig.isGlobalRom();
            DebugLogger.debug("[SpeechSDK]" + "TorsazoSemanticRecognizer", "CALL " + serverUrl);
            uri = new URI(serverUrl);
        } catch (URISyntaxException ex) {
            DebugLogger.errorWithThrowable("[SpeechSDK]" + "TorsazoSemanticRecognizer", ex.getMessage(), ex);
        }
        return uri;
    }

    class AsrEventListener extends WebSocketEventListener {
        @Override
        public void onSpeechEnd(String text) {
            // The extra close also runs when the base class has already closed for empty text.
            super.onSpeechEnd(text);
            if (VoiceSessionLogger.getInstance().getSession() != null) {
                VoiceSessionLogger.getInstance().getSession().addEventType(11);
            }
            DebugLogger.info("[SpeechSDK]" + "TorsazoSemanticRecognizer", "AsrWebSocketEventListener onFinalTranscription send close");
            closeSocket(false);
            VoiceSessionLogger.getInstance().endSession();
        }
    }
}
