/*
 * Represents a contact-name lookup for VOICE_ACTIONS with type name_one and task public.name. It
 * reports the name in its details and produces no semantic object, and any other action code
 * throws.
 */
package speech.sdk;

import com.torsazo.be.speech.recognizer.jni.ActionCodeType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactVoiceQuery extends OfflineQuery {
	private String name = "";
	private String pinyin = "";
	
	public ContactVoiceQuery(ActionCodeType actionCode, String query) {
		if ( ActionCodeType.VOICE_ACTIONS.equals(actionCode) ) {
			type = "name_one";
			task = "public.name";
			this.query = query;
			// The spoken query doubles as the name. The three-argument constructor takes the name
			// from searchResult instead.
			name = query;
		} else {
			throw new RuntimeException("[SpeechSDK]ContactVoiceAction Action code "+actionCode+" is not supported in this task");
		}
	}
	
	public ContactVoiceQuery(ActionCodeType actionCode, String searchResult, String query) {
		if ( ActionCodeType.VOICE_ACTIONS.equals(actionCode) ) {
			type = "name_one";
			task = "public.name";
			this.query = query;
			name = searchResult;
		} else {
			throw new RuntimeException("[SpeechSDK]ContactVoiceAction Action code "+actionCode+" is not supported in this task");
		}
	}
	
	@Override
	protected JSONArray mockDetailsJson() throws JSONException {
		JSONArray json = new JSONArray();
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("name", this.name);
		// pinyin is never assigned, so it is empty here.
		jsonObj.put("pinyin", this.pinyin);
		json.put(jsonObj);
		return json;
	}
	
	@Override
	public JSONObject mockSemanticJson() throws JSONException {
		return null;
	}
}
