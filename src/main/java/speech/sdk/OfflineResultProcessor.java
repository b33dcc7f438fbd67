/*
 * Turns the recognizer's final transcript JSON into an action code, a parameter string and the
 * spoken query. The constructor maps each ActionCodeType's grammar string to its enum constant.
 * parseResult looks up the "action" field through that map and forces GARBAGE when "param" is
 * missing or empty. It rewrites a CALL whose NAME is an emergency number into CALL_NUM with a
 * PHONENUM param. It returns null on empty input or on a JSON parse failure.
 */
package speech.sdk;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.be.speech.recognizer.jni.ActionCodeType;
import com.torsazo.be.speech.recognizer.jni.GrammarUtil;

import java.util.HashMap;
import java.util.Map;

public class OfflineResultProcessor {
    private static final String TAG = "[SpeechSDK]" + OfflineResultProcessor.class.getSimpleName();
    /**
     * If two constants share a grammar string, the later one in enum order wins.
     */
    private Map<String, ActionCodeType> mActionCodeMap = new HashMap<String, ActionCodeType>();

    public OfflineResultProcessor() {
        for (ActionCodeType code : ActionCodeType.class.getEnumConstants()) {
            mActionCodeMap.put(GrammarUtil.GetActionCodeString(code), code);
        }
    }

    /**
     * Method builds a JSObject which holds parsed action code & argument. If the speech text has no argument,
     * code would be flagged GARBAGE.
     *
     * @param jsonInput Speech text in json format.
     * @return JSONObject JSONObject which has code & speech text& argument.
     */
    public JSONObject parseResult(String jsonInput) {
        // An empty transcript, such as one emptied for negative confidence, yields null, and the
        // caller reports error 4.
        if (jsonInput.isEmpty()) {
            return null;
        }
        try {
            JSONObject parseSpeech = JSONObject.parseObject(jsonInput);
            String action = parseSpeech.get("action").toString();
            String speechInput = parseSpeech.get("query").toString();

            ActionCodeType code = mActionCodeMap.get(action);

            String argument = "";
            String numContact = "";
            if (parseSpeech.containsKey("param")) {
                argument = parseSpeech.get("param").toString();
            }

            // Example: {"action":"x","query":"q"} with no param gives code GARBAGE and param "".
            if (argument.length() == 0) {
                code = ActionCodeType.GARBAGE;
            } else {
                JSONObject parseArgument = JSONObject.parseObject(argument);
                numContact = parseArgument.getString("NAME");
            }

            JSONObject parsedExpression = new JSONObject();
            // Example: a CALL whose param NAME is in emergencyNumbers becomes CALL_NUM with param
            // {"PHONENUM":NAME}. Every other case keeps the looked-up code.
            if (!code.equals(ActionCodeType.CALL) || !ActionNameMappings.emergencyNumbers.contains(numContact)) {
                parsedExpression.put("code", code);
            } else {
                /* NOTE: Short number call has a different action code. */
                parsedExpression.put("code", ActionCodeType.CALL_NUM);

                JSONObject temp = new JSONObject();
                temp.put("PHONENUM", numContact);
                argument = temp.toString();
            }
            // The param is stored as a JSON string, which the caller reads back with getString.
            parsedExpression.put("param", argument);
            parsedExpression.put("query", speechInput);
            return parsedExpression;
        } catch (JSONException e) {
            DebugLogger.error(TAG, e.toString());
            return null;
        }
    }
}
