/*
 * Builds an offline control result for the APP action code from JSON holding TYPE and NAME. It
 * emits params {action, object}, where action is "1" for open and "0" for close. No semantic
 * object is produced.
 */
package speech.sdk;

import com.torsazo.be.speech.recognizer.jni.ActionCodeType;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenCloseAppQuery extends OfflineQuery{
	private String name = null;
	private String actionCode = null;
	
	public OpenCloseAppQuery(ActionCodeType actionCode, String jsonString, String query) {
		if ( ActionCodeType.APP.equals(actionCode) ) {
			try {
				JSONObject jsonObj = new JSONObject(jsonString);
				// type briefly holds the trimmed TYPE value and is replaced by control_one once
				// the code is worked out.
				this.type = jsonObj.getString("TYPE").trim();
				this.name = jsonObj.getString("NAME");
				// A TYPE other than close or open leaves actionCode null, and org.json then drops
				// the action key from params.
				if(this.type.equals("close")) {
					this.actionCode = "0";
				} else if(this.type.equals("open")) {
					this.actionCode = "1";
				}
				this.task = "public.control";
				this.query = query;
				this.type = "control_one";
			} catch (JSONException e) {
				DebugLogger.error("[SpeechSDK]OpenCloseAppQuery", e.toString());
			} 
		} else {
			throw new RuntimeException("[SpeechSDK]OpenCloseAppQuery Action code "+actionCode+" is not supported in this task");
		}
	}
	
	@Override
	protected JSONObject mockParamsJson() throws JSONException {
		JSONObject param = new JSONObject();
		param.put("action", this.actionCode);
		param.put("object", this.name);
		return param;
	}
	
	@Override
	public JSONObject mockSemanticJson() throws JSONException {
		return null;
	}
	
}
