/*
 * Offline analyzer for the "lite" product that wraps free-form voice-action text as an
 * auto-executed client action, with the text under extras.data. Its spoken output comes unchanged
 * from the parent class.
 */
package speech.sdk;

import com.alibaba.fastjson.JSONObject;
import com.torsazo.be.speech.recognizer.jni.ActionCodeType;
import com.torsazo.speech.offline.semantic.lite.OfflineQueryAnalyzer;

public class BroadLinkLiteAnalyzer extends OfflineQueryAnalyzer {
    private String text = "";

    /**
     * Accepts only VOICE_ACTIONS and throws for any other code; the query goes into the inherited
     * field.
     */
    public BroadLinkLiteAnalyzer(ActionCodeType actionCode, String text, String query) {
        if (!ActionCodeType.VOICE_ACTIONS.equals(actionCode)) {
            throw new RuntimeException("[SpeechSDK]BroadLinkLite Action code " + actionCode + " is not supported in this task");
        }
        this.query = query;
        this.text = text;
    }

    private JSONObject buildExtras() {
        JSONObject extras = new JSONObject();
        extras.put("data", text);
        return extras;
    }

    @Override
    public JSONObject getClientAction() {
        // Built fresh rather than from the parent's client action, so only auto, action and extras
        // are present.
        JSONObject clientAction = new JSONObject();
        clientAction.put("auto", true); // Always auto exec for lite.
        clientAction.put("action", "com.torsazo.semantic.action.SMARTHOME");
        clientAction.put("extras", buildExtras());
        return clientAction;
    }

    @Override
    public JSONObject getLanguageOutput() {
        JSONObject languageOutput = super.getLanguageOutput();
        return languageOutput;
    }
}
