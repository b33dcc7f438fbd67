/*
 * Turns a parsed system command into an offline control query. A JSON object with TYPE and NAME
 * fields supplies the command: TYPE "open" or "close" becomes action "1" or "0", and NAME is
 * replaced by its entry in ActionNameMappings.actionMappings when it has one. The params JSON
 * carries the action and the object, and mockSemanticJson returns null.
 */
package speech.sdk;

import com.torsazo.be.speech.recognizer.jni.ActionCodeType;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemOptionAction extends OfflineQuery {

    private String objectName = null;
    /**
     * Remains null unless the trimmed TYPE is exactly "open" or "close"; org.json's put drops a
     * key whose value is null, so the params then have no "action".
     */
    private String action = null;
    public SystemOptionAction(ActionCodeType actionCodeType, String jsonString, String inputQuery) {
        if (!ActionCodeType.SYSTEM_CMD.equals(actionCodeType)) {
            throw new RuntimeException("[SpeechSDK]SystemOption Action code " + actionCodeType + " is not supported in this task");
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // The raw TYPE is needed only to choose the action and is replaced with "control_one"
            // further down.
            this.type = jsonObject.getString("TYPE").trim();
            if (this.type.equals("open")) this.action = "1";
            else if (this.type.equals("close")) this.action = "0";

            String tmpObject = jsonObject.getString("NAME");
            // Names with no mapping are passed on unchanged.
            if (ActionNameMappings.actionMappings.containsKey(tmpObject)){
                this.objectName = ActionNameMappings.actionMappings.get(tmpObject);
            }
            else {
                this.objectName = tmpObject;
            }

            this.task = "public.control";
            this.query = inputQuery;

            this.type = "control_one";
        } catch (JSONException e) {
            // A parse failure leaves the fields that were not yet assigned at their earlier
            // values, for example objectName still null.
            DebugLogger.error("[SpeechSDK]SystemOption", e.toString());
        }
    }

    @Override
    protected JSONObject mockParamsJson() throws JSONException {
        JSONObject jsonObject1 = new JSONObject();
        jsonObject1.put("action",this.action);
        jsonObject1.put("object",this.objectName);
        return jsonObject1;
    }

    @Override
    public JSONObject mockSemanticJson() throws JSONException{
        // Returns null for the semantic part.
        return null;
    }


}
