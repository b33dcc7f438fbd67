/*
 * Builds an offline call result for the CALL, CALL_NUM or VOICE_ACTIONS codes, either from one
 * spoken string or from a contact JSON. Both constructors reject any other action code with a
 * RuntimeException. The details array holds one object with phone number, name and pinyin. The
 * extras carry either the name or the number in value::value form.
 */
package speech.sdk;

import android.text.TextUtils;

import com.torsazo.be.speech.recognizer.jni.ActionCodeType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallQuery  extends OfflineQuery {
	/**
	 * These start empty rather than null, so the JSON builders keep their keys. pinyin is never
	 * assigned in this class.
	 */
	protected String phoneNumber = "";
	protected String name = "";
	protected String pinyin = "";
	public CallQuery(ActionCodeType actionCode, String extras) {
		if ( ActionCodeType.CALL.equals(actionCode) || ActionCodeType.CALL_NUM.equals(actionCode) || ActionCodeType.VOICE_ACTIONS.equals(actionCode) ) {
			// The one string fills both name and phoneNumber, and mockExtrasJson then prefers
			// name. Example: extras "X" gives query "打电话给X" and extras {"name":"X::X"}.
			name = extras;
			phoneNumber = extras;
			type = "call_one";
			semanticAction = "com.torsazo.semantic.action.CALL";
			task = "public.call";
			query = "打电话给" + extras;
		} else {
			throw new RuntimeException("[SpeechSDK]CallQuery Action code "+actionCode+" is not supported in this task");
		}
	}
	
	public CallQuery(ActionCodeType actionCode, String jsonString, String query) {
		if ( ActionCodeType.CALL.equals(actionCode) || ActionCodeType.CALL_NUM.equals(actionCode) || ActionCodeType.VOICE_ACTIONS.equals(actionCode) ) {
			// type starts empty instead of null, so getType does not throw when PHTYPE is absent.
			type = "";
			name = "";
			phoneNumber = "";
			try {
				// NAME, PHTYPE and PHONENUM are each optional. A parse failure leaves
				// semanticAction, task and query null, so their getters then throw.
				JSONObject jsonObj = new JSONObject(jsonString);
				if ( jsonObj.has("NAME") ) {
					name = jsonObj.getString("NAME");
				}
				if ( jsonObj.has("PHTYPE") ) {
					type = jsonObj.getString("PHTYPE");
				}
				if ( jsonObj.has("PHONENUM") ) {
					phoneNumber = jsonObj.getString("PHONENUM");
				}
				semanticAction = "com.torsazo.semantic.action.CALL";
				task = "public.call";
				this.query = query;
			} catch (JSONException e) {
				DebugLogger.error("[SpeechSDK]CallQuery", e.toString());
			}
		} else {
			throw new RuntimeException("[SpeechSDK]CallQuery Action code "+actionCode+" is not supported in this task");
		}
	}
	
	@Override
	protected JSONArray mockDetailsJson() throws JSONException {
		JSONArray json = new JSONArray();
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("phoneNumber", this.phoneNumber);
		jsonObj.put("name", this.name);
		jsonObj.put("pinyin", this.pinyin);
		json.put(jsonObj);
		return json;
	}
	
	@Override
	protected JSONObject mockExtrasJson() throws JSONException {
		JSONObject json = new JSONObject();
		// name wins over phoneNumber. With both empty, the extras object is empty.
		if (!TextUtils.isEmpty(this.name)) {
			json.put("name", this.name+"::"+this.name);
		} else if (!TextUtils.isEmpty(this.phoneNumber)) {
			json.put("phoneNumber", this.phoneNumber+"::"+this.phoneNumber);
		}
		return json;
	}
}
