/*
 * Turns a recognised system voice command into an offline control query. The action name is
 * replaced by its entry in ActionNameMappings.systemMappings when there is one and is used
 * unchanged otherwise. The params JSON always asks to turn that object on, and no semantic JSON is
 * produced.
 */
package speech.sdk;

import com.torsazo.be.speech.recognizer.jni.ActionCodeType;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemVoiceAction extends OfflineQuery{

    private String objectName = null;
    /**
     * Only VOICE_ACTIONS is accepted; any other code throws before a field is set.
     */
    public SystemVoiceAction(ActionCodeType actionCodeType, String nameOfAction, String inputQuery) {
        if (!ActionCodeType.VOICE_ACTIONS.equals(actionCodeType)) {
            throw new RuntimeException("[SpeechSDK]SystemVoiceAction Action code " + actionCodeType + " is not supported in this task");
        }
        if (ActionNameMappings.systemMappings.containsKey(nameOfAction)){
            this.objectName = ActionNameMappings.systemMappings.get(nameOfAction);

        }
        else {
            this.objectName = nameOfAction;
        }
        this.type = "control_one";
        this.task = "public.control";
        this.query = inputQuery;
    }

    @Override
    protected JSONObject mockParamsJson() throws JSONException {
        JSONObject jsonObject1 = new JSONObject();
        // The action is fixed at "1"; unlike SystemOptionAction there is no "0" case.
        jsonObject1.put("action","1");
        jsonObject1.put("object",this.objectName);
        return jsonObject1;
    }

    /**
     * @return
     * @throws JSONException
     */
    @Override
    public JSONObject mockSemanticJson() throws JSONException{
        // Returns null, as SystemOptionAction does.
        return null;
    }


}
