/*
 * Builds an offline SMS client action for the SMS action code only, from a JSON result holding the
 * recipient NAME. getControl asks for a voice turn, and the language output prompts for the
 * message text. The extras carry the name as name::name, plus the content when one was given. The
 * three-argument constructor passes an empty content.
 */
package speech.sdk;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.be.speech.recognizer.jni.ActionCodeType;
import com.torsazo.speech.offline.semantic.lite.OfflineQueryAnalyzer;

public class SmsLite extends OfflineQueryAnalyzer {
	
	private String name = "";
	private String content = "";
	
	public SmsLite(ActionCodeType actionCode, String jsonString, String query) {
		this(actionCode, jsonString, query, "");
	}
	
	public SmsLite(ActionCodeType actionCode, String jsonString, String query, String content) {
		if ( ActionCodeType.SMS.equals(actionCode)) {
			try {
				JSONObject json = JSONObject.parseObject(jsonString);
				// A parse failure leaves name empty, and content and query are still stored below.
				name = json.getString("NAME");
			} catch (JSONException e) {
					DebugLogger.error("[SpeechSDK]SmsLite",e.toString());
			}
		} else {
			throw new RuntimeException("[SpeechSDK]SmsLite Action code "+actionCode+" is not supported in this task");
		}
		this.content = content;
		this.query = query;
	}
	
	@Override
	public JSONObject getControl() {
		JSONObject jsonObj = new JSONObject();
		// Returns execType start_voice with voiceControl text, the same for every instance.
		jsonObj.put("execType", "start_voice");
		jsonObj.put("voiceControl", "text");
		return jsonObj;
	}
	
	private JSONObject getExtras() {
		JSONObject extras = new JSONObject();
		extras.put("name", name+"::"+name);
		// An empty content leaves the key out, so the extras then carry only the name.
		if(content.length()>0){
			extras.put("content", content);
		}
		return extras;
	}
	
	@Override
	public JSONObject getClientAction() {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("auto", true);
		jsonObj.put("action", "com.torsazo.semantic.action.SMS.SEND");
		jsonObj.put("extras", getExtras());
		return jsonObj;
	}
	
	@Override
	public JSONObject getLanguageOutput() {
		JSONObject jsonObj = new JSONObject();
		// The same prompt string serves as display text and speech.
		jsonObj.put("displayText", "你想发送什么内容");
		jsonObj.put("tts", "你想发送什么内容");
		return jsonObj;
	}
}
