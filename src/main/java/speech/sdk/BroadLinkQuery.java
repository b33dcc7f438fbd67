/*
 * Wraps a smart-home voice result as an offline query. Only VOICE_ACTIONS is accepted, the type,
 * semantic action and task are fixed, and the extras are rebuilt from the query text.
 */
package speech.sdk;

import com.torsazo.be.speech.recognizer.jni.ActionCodeType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * broad link smart home query
 * make up callback json from offline query
 */  
public class BroadLinkQuery extends OfflineQuery {
	public BroadLinkQuery(ActionCodeType actionCode, String jsonString) {
		if (ActionCodeType.VOICE_ACTIONS.equals(actionCode)) {
			this.type = "search_one";
			this.semanticAction = "com.torsazo.semantic.action.SMARTHOME";
			this.task = "other";
			this.query = jsonString;
		} else {
			throw new RuntimeException("[SpeechSDK]BroadLink Action code " + actionCode + " is not supported in this task");
		}
	}
	
	@Override
	public JSONObject mockExtrasJson() throws JSONException {
		// The query field holds the constructor's jsonString, which SmartHomeParser scans as plain
		// text for keywords.
		return SmartHomeParser.parseQuery(this.query);
	}
}
