/*
 * Turns an offline APP result into a control client action using fastjson objects; the result's
 * JSON names an app and gives an open or close TYPE. The constructor fills action and target as
 * text::code pairs. getClientAction wraps them with auto set to true, and the language output
 * stays empty. Any other action code throws.
 */
package speech.sdk;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.be.speech.recognizer.jni.ActionCodeType;
import com.torsazo.speech.offline.semantic.lite.OfflineQueryAnalyzer;

public class OpenCloseAppLite extends OfflineQueryAnalyzer {
	private String action = "";
	private String target = "";
	private String name = "";
	
	public OpenCloseAppLite(ActionCodeType actionCode, String jsonString, String query) {
		if ( ActionCodeType.APP.equals(actionCode)) {
			try {
				JSONObject json = JSONObject.parseObject(jsonString);
				name = json.getString("NAME");
				String typeStr = json.getString("TYPE");
				// Example: TYPE "open" gives action "已开启::turn_on". A TYPE other than open or
				// close leaves action empty.
				if (typeStr.equals("open")){
					action = "已开启::turn_on";
				}
				else if (typeStr.equals("close")){
					action = "已关闭::turn_off";
				}
				// target pairs the raw NAME with the code from SemanticKeywordMap.mapKeyword.
				target = name + "::" + SemanticKeywordMap.mapKeyword(name);
				this.query = query;
			} catch (JSONException e) {
					// Only fastjson's JSONException is caught, and fields not yet assigned keep
					// their empty defaults.
					DebugLogger.error("[SpeechSDK]OpenCloseAppLite",e.toString());
			}
		} else {
			throw new RuntimeException("[SpeechSDK]OpenCloseAppLite Action code "+actionCode+" is not supported in this task");
		}
		
	}
	
	private JSONObject getExtras() {
		JSONObject extras = new JSONObject();
		extras.put("action", action);
		extras.put("object", target);
		return extras;
	}
	
	@Override
	public JSONObject getClientAction() {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("auto", true);
		jsonObj.put("action", "com.torsazo.semantic.action.CONTROL");
		jsonObj.put("extras", getExtras());
		return jsonObj;
	}
	
	@Override
	public JSONObject getLanguageOutput() {
		JSONObject jsonObj = new JSONObject();
		// Both texts are empty, so this result shows and speaks nothing.
		jsonObj.put("displayText", "");
		jsonObj.put("tts", "");
		return jsonObj;
	}
}
