/*
 * Recognizer for the /websocket/onebox endpoint that extends the base start request with device,
 * channel, task and location keys. It keeps the base listener, so its result arrives through
 * result_end. The extra keys are added only when the buffer-size value is at most 40000; above it
 * the base request is sent unchanged.
 */
package speech.sdk;

import android.text.TextUtils;

import com.torsazo.speech.RecognizerParams;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;

/**
 * Recognizer for Onebox
 */
public class OneboxRecognizer extends AbstractRecognizer {
    public OneboxRecognizer(RecognizerParams params){
        super(params);
        // Null and empty keys are both rejected after the base constructor has run.
        if (TextUtils.isEmpty(mParams.appKey))
            throw new RuntimeException("[SpeechSDK]" + "TorsazoOneboxRecognizer" +
                    "You cannot call this recognizer without authentic key");
    }

    /**
     * @return start request parameters
     */
    @Override
    protected Map<String, Object> buildStartParams() {
        Map<String, Object> start = super.buildStartParams();
        if (DeviceConfig.getBufferSize() <= 40000) {
            start.put("device-time", String.valueOf(new Date().getTime()));
            start.put("device-version", DeviceConfig.getBufferSize());
            start.put("sign", DeviceConfig.getSpeechLanguage());
            // mParams.enablePunctuation is sent under the key need_recommend.
            start.put("need_recommend", mParams.enablePunctuation);
            // Optional keys are sent only when their value is non-empty, so empty strings leave
            // them out.
            if (!TextUtils.isEmpty(mParams.sessionTag)) {
                start.put("channel", mParams.sessionTag);
            }
            if (!TextUtils.isEmpty(mParams.keyword)) {
                start.put("task", mParams.keyword);
            }
            if (!TextUtils.isEmpty(mParams.cloudUrl)) {
                start.put("watch_device_id", mParams.cloudUrl);
            }
            if (!TextUtils.isEmpty(mParams.deviceId)) {
                start.put("watch_build", mParams.deviceId);
            }
            if (!TextUtils.isEmpty(mParams.token)) {
                start.put("voice_trigger", mParams.token);
            }
            try {
                if (mParams.location != null) {
                    // The address is URL-encoded as UTF-8, so a space becomes "+"; if encoding
                    // fails the key is left out and only a log line records it.
                    start.put("device-address", URLEncoder.encode(mParams.location.getAddress(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException ex) {
                DebugLogger.errorWithThrowable("[SpeechSDK]" + "TorsazoOneboxRecognizer", "Failed to encode device address", ex);
            }
        }
        return start;
    }

    @Override
    protected URI getWebSocketUri() {
        // Stays null when the URL is not a valid URI.
        URI uri = null;
        try {
            String serverUrl = getServerUrl() + "/websocket/onebox?is_oversea=" + DeviceConfig.isGlobalRom();
            DebugLogger.debug("[SpeechSDK]" + "TorsazoOneboxRecognizer", "CALL " + serverUrl);
            uri = new URI(serverUrl);
        } catch (URISyntaxException ex) {
            DebugLogger.errorWithThrowable("[SpeechSDK]" + "TorsazoOneboxRecognizer", ex.getMessage(), ex);
        }
        return uri;
    }
}
