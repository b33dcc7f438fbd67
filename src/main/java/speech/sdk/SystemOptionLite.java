/*
 * Turns an offline SYSTEM_CMD or APP result with TYPE and NAME into a control client action and a
 * spoken confirmation. The constructor derives an action pair from TYPE and a target pair from
 * NAME, then remaps name for the reply text. getClientAction sends action and target, and
 * getLanguageOutput builds the reply from name and action.
 */
package speech.sdk;

import com.alibaba.fastjson.JSONObject;
import com.torsazo.be.speech.recognizer.jni.ActionCodeType;
import com.torsazo.speech.offline.semantic.lite.OfflineQueryAnalyzer;

public class SystemOptionLite extends OfflineQueryAnalyzer{
	
	private String action = "";
	private String target = "";
	private String name = "";
	
	public SystemOptionLite(ActionCodeType actionCode, String jsonString, String query) {
		if ( ActionCodeType.SYSTEM_CMD.equals(actionCode) || ActionCodeType.APP.equals(actionCode) ) {
			try {
				JSONObject json = JSONObject.parseObject(jsonString);
				// A missing TYPE makes trim throw. The broad catch logs it, and the later fields
				// stay at their empty defaults.
				String typeStr = json.getString("TYPE").trim();
				if ( typeStr.equals("open") ){
					action = "已开启::turn_on";
				}
				else if ( typeStr.equals("close") ) {
					action = "已关闭::turn_off";
				}
				name = json.getString("NAME");
				// target uses NAME before the mapWifiKeyword remapping on the next line, so only
				// the reply text sees the remapped name.
				target = name + "::" + SemanticKeywordMap.mapKeyword(name);
				name = SemanticKeywordMap.mapWifiKeyword(name);
			} catch (Exception e) {
					DebugLogger.error("[SpeechSDK]SystemOptionLite",e.toString());
			}
		} else {
			throw new RuntimeException("[SpeechSDK]SystemOptionLite Action code "+actionCode+" is not supported in this task");
		}
		// query is stored even when the JSON failed to parse.
		this.query = query;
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
		jsonObj.put("action", "com.torsazo.semantic.action.CONTROL");
		jsonObj.put("auto", true);
		jsonObj.put("extras", getExtras());
		return jsonObj;
	}
	
	@Override
	public JSONObject getLanguageOutput() {
		JSONObject jsonObj = new JSONObject();
		String displayText = "";
		// Example: action "已开启::turn_on" with name N gives "N已开启". An empty action gives empty
		// display text and speech.
		if (action.indexOf("turn_on") >= 0) {
			displayText = name + "已开启";
		} else if (action.indexOf("turn_off") >= 0) {
			displayText = name + "已关闭";
		}
		jsonObj.put("displayText", displayText);
		jsonObj.put("tts", displayText);
		return jsonObj;
	}
}
