/*
 * Turns an offline VOICE_ACTIONS result into a control client action whose extras come from
 * VoiceActionParser, and into a reply text chosen from the object and action in those extras. The
 * extras are parsed once in the constructor and shared by both output methods. A null extras
 * yields a client action without extras and an empty reply.
 */
package speech.sdk;

import com.alibaba.fastjson.JSONObject;
import com.torsazo.be.speech.recognizer.jni.ActionCodeType;
import com.torsazo.speech.offline.semantic.lite.OfflineQueryAnalyzer;

public class SystemVoiceActionLite extends OfflineQueryAnalyzer {
	
	private JSONObject extras = null;
	

	public SystemVoiceActionLite(ActionCodeType actionCode, String jsonString, String query) {
		if ( ActionCodeType.VOICE_ACTIONS.equals(actionCode) ) {
			extras = VoiceActionParser.getInstance().parse(jsonString);
			this.query = query;
		} else {
			throw new RuntimeException("[SpeechSDK]SystemVoiceActionLite Action code "+actionCode+" is not supported in this task");
		}
	}
	
	@Override
	public JSONObject getClientAction() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("auto", true);
		jsonObject.put("action", "com.torsazo.semantic.action.CONTROL");
		// The extras key is left out when parsing returned null.
		if (null != extras) jsonObject.put("extras", extras);
		return jsonObject;
	}
	
	@Override
	public JSONObject getLanguageOutput() {
		JSONObject languageOutput = new JSONObject();
		String displayText = "";
		// Builds the spoken reply from the "object" and "action" values of the parsed extras
		if(extras != null && extras.containsKey("object")) {
			// Both values must contain "::"; without it, indexOf returns -1 and substring throws.
			// The part before "::" is the word used in the reply.
			String action = extras.getString("action");
			String obj = extras.getString("object");
			String objStr = obj.substring(0,obj.indexOf("::"));
			String actionStr = action.substring(0,action.indexOf("::"));
			// 静音魔眼 is excluded here and handled by the next branch. That branch must come before
			// the plain 魔眼 test, which would also match it.
			if(obj.contains("静音") && !obj.contains("静音魔眼")){
				if(action.contains("turn_on")){
					displayText = "静音已开启";
				}else{
					displayText = "静音已关闭";
				}
			 } else if (obj.contains("静音魔眼")){
				 displayText = "";
			 } else if(obj.contains("魔眼")){
				 if(action.contains("turn_on")){
					 displayText = "正在为您打开魔眼";
				 }else{
					 displayText = "魔眼已经切换后台";
				 }
			 } else if(obj.contains("行车记录")){
				 if(action.contains("turn_on")){
					 displayText = "正在为您打开行车记录";
				 }else{
					 displayText = "行车记录已经切换后台";
				 }
			 } else if(obj.contains("录像")){
				 if(action.contains("turn_on")){
					 displayText = "行车记录开始录像";
				 }else{
					 displayText = "行车记录停止录像";
				 }
			 } else if(obj.contains("录音")){
				 if(action.contains("turn_on")){
					 displayText = "行车记录开始录制车内声音";
				 }else{
					 displayText = "行车记录停止录制车内声音";
				 }
			 } else if(obj.contains("相机") || obj.contains("导航")){
				 displayText = "";
			 } else if (obj.contains("音乐") ){
				 if(action.contains("turn_off")){
					 displayText = objStr + actionStr;		
				 }
			 }   
			 else {
					// Example: object "Foo::foo" with action "已开启::turn_on" gives "Foo已开启".
					displayText = objStr + actionStr;
			}
		}
		// Display text and speech are always the same string.
		languageOutput.put("displayText", displayText);
		languageOutput.put("tts", displayText);
		return languageOutput;
	}

}
