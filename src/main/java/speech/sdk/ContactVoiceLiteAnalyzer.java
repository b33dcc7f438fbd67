/*
 * Offline analyzer for the "lite" product that turns a matched contact name into an auto-executed
 * client action carrying that name. Its spoken output is the parent's, unchanged.
 */
package speech.sdk;

import com.alibaba.fastjson.JSONObject;
import com.torsazo.be.speech.recognizer.jni.ActionCodeType;
import com.torsazo.speech.offline.semantic.lite.OfflineQueryAnalyzer;

public class ContactVoiceLiteAnalyzer extends OfflineQueryAnalyzer {
    private String name = "";

    /**
     * Throws unless the code is VOICE_ACTIONS.
     */
    public ContactVoiceLiteAnalyzer(ActionCodeType actionCode, String name, String query) {
        if(!ActionCodeType.VOICE_ACTIONS.equals(actionCode)) {
            throw new RuntimeException("[SpeechSDK]ContactVoiceLite Action code " + actionCode + " is not supported in this task");
        }
        this.name = name;
        this.query = query;
    }

    /**
     * Unlike the call analyzer, this stores the name once, without the "::" doubling.
     */
    private JSONObject buildExtras() {
        JSONObject extras = new JSONObject();
        extras.put("name", name);
        return extras;
    }

    @Override
    public JSONObject getClientAction() {
        // Built fresh, not from the parent's client action.
        JSONObject clientAction = new JSONObject();
        clientAction.put("auto", true); // Always auto exec for lite.
        clientAction.put("action", "com.torsazo.semantic.action.NAME");
        clientAction.put("extras", buildExtras());
        return clientAction;
    }

    @Override
    public JSONObject getLanguageOutput() {
        JSONObject languageOutput = super.getLanguageOutput();
        return languageOutput;
    }
}
