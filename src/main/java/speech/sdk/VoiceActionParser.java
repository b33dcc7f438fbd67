package speech.sdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Reads the JSON of a voice action result (its "action" and "object" and the rest of its extras).
 */
public class VoiceActionParser {
    private static final VoiceActionParser instance = new VoiceActionParser();

    public static VoiceActionParser getInstance() {
        return instance;
    }

    /**
     * Null when the text is empty or not a JSON object.
     */
    public JSONObject parse(String json) {
        try {
            return JSON.parseObject(json);
        } catch (RuntimeException e) {
            DebugLogger.debug("[SpeechSDK]VoiceActionParser", "bad voice action json: " + e);
            return null;
        }
    }
}
