/*
 * Recognizer for the /websocket/semantic endpoint that uses the base start request and listener
 * unchanged, adding only an app key check and its URL.
 */
package speech.sdk;

import android.text.TextUtils;

import com.torsazo.speech.RecognizerParams;

import java.net.URI;
import java.net.URISyntaxException;

public class SemanticRecognizer extends AbstractRecognizer {
    public SemanticRecognizer(RecognizerParams params){
        super(params);
        // Null or empty keys throw after the base constructor has configured the encoder.
        if (TextUtils.isEmpty(mParams.appKey))
            throw new RuntimeException("[SpeechSDK]" + "TorsazoSemanticRecognizer" +
                    "You cannot call this recognizer without authentic key");
    }

    @Override
    protected URI getWebSocketUri() {
        // Stays null when the URL cannot be parsed.
        URI uri = null;
        try {
            String serverUrl = getServerUrl() + "/websocket/semantic?is_oversea=" + DeviceConfig.isGlobalRom();
            DebugLogger.debug("[SpeechSDK]" + "TorsazoSemanticRecognizer", "CALL " + serverUrl);
            uri = new URI(serverUrl);
        } catch (URISyntaxException ex) {
            DebugLogger.errorWithThrowable("[SpeechSDK]" + "TorsazoSemanticRecognizer", ex.getMessage(), ex);
        }
        return uri;
    }
}
