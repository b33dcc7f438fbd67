/*
 * Offline call analyzer for the "lite" product. The constructor pulls the optional NAME, PHTYPE
 * and PHONENUM fields out of the action JSON, and the two getters turn them into a dial client
 * action and a spoken confirmation. Fields left null are omitted from the output.
 */
package speech.sdk;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.be.speech.recognizer.jni.ActionCodeType;
import com.torsazo.speech.offline.semantic.lite.OfflineQueryAnalyzer;

public class CallLiteAnalyzer extends OfflineQueryAnalyzer {
    private String name = null;
    private String phoneNumber = null;
    private String phoneType = null;

    /**
     * Accepts CALL and CALL_NUM only. A JSON parse failure is logged and leaves all three fields
     * null, but the query is still stored, so construction succeeds.
     */
    public CallLiteAnalyzer(ActionCodeType actionCode, String action, String query) {
        if (!ActionCodeType.CALL.equals(actionCode) && !ActionCodeType.CALL_NUM.equals(actionCode)) {
            throw new RuntimeException("[SpeechSDK]CallLite Action code " + actionCode + " is not supported in this task");
        }
        JSONObject actionObject;

        try {
            actionObject = JSONObject.parseObject(action);
            if (actionObject.containsKey("NAME")) {
                name = actionObject.getString("NAME");
            }
            if (actionObject.containsKey("PHTYPE")) {
                phoneType = actionObject.getString("PHTYPE");
            }
            if (actionObject.containsKey("PHONENUM")) {
                phoneNumber = actionObject.getString("PHONENUM");
            }
        } catch (JSONException e) {
            DebugLogger.info("[SpeechSDK]CallLite", "parse call json wrong");
        }

        this.query = query;
    }

    /**
     * Name and number are each written twice, joined by "::": the name "Li" becomes "Li::Li".
     * ProtocolUtils reads such values back by splitting at the first "::". The phone type is
     * copied as is.
     */
    private JSONObject buildExtras() {
        JSONObject extras = new JSONObject();
        if (name != null) {
            extras.put("name", name + "::" + name);
        }
        if (phoneNumber != null) {
            extras.put("phone_number", phoneNumber + "::" + phoneNumber);
        }
        if (phoneType != null) {
            extras.put("phone_type", phoneType);
        }
        return extras;
    }

    @Override
    public JSONObject getClientAction() {
        // Starts from the parent's client action, then overwrites action, auto and extras.
        JSONObject clientAction = super.getClientAction();
        clientAction.put("action", "com.torsazo.semantic.action.CALL.DIAL");
        clientAction.put("auto", true); // Always auto exec for lite.
        clientAction.put("extras", buildExtras());
        return clientAction;
    }

    @Override
    public JSONObject getLanguageOutput() {
        JSONObject languageOutput = new JSONObject();
        String tts = "";
        // The name takes precedence over the number; with neither set, the display text and tts
        // are both empty.
        if (name != null) {
            tts = "为您拨打" + name + "的电话";
        } else if (phoneNumber != null) {
            tts = "为您拨打" + phoneNumber + "的电话";
        }
        languageOutput.put("displayText", tts);
        languageOutput.put("tts", tts);
        return languageOutput;
    }
}
