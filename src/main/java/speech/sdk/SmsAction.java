/*
 * Builds an offline SMS query from a contact name and message text, and supplies the params,
 * details and extras JSON that OfflineQuery asks its subclasses for. Both constructors accept only
 * the SMS action code and fill in fixed type, action and task values. One constructor takes the
 * name directly and builds the query text from it. The other reads the name from a JSON object and
 * uses the query text it is given.
 */
package speech.sdk;

import android.text.TextUtils;

import com.torsazo.be.speech.recognizer.jni.ActionCodeType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 离线Sms查询类
 */
public class SmsAction extends OfflineQuery {

    /**
     * Message text; it goes into the params object next to the details.
     */
    protected String content = "";
    /**
     * Neither constructor sets this, so it starts out as an empty string.
     */
    protected String phoneNumber = "";
    protected String name = "";
    protected String pinyin = "";

    /**
     * Any other action code throws before a field is set; the query becomes a fixed prefix
     * followed by the name.
     */
    public SmsAction(ActionCodeType actionCodeType,String name,String content) {
        if (!ActionCodeType.SMS.equals(actionCodeType)) {
            throw new RuntimeException("[SpeechSDK]SmsQuery Action code " + actionCodeType + " is not supported in this task");
        }
        this.name = name;
        this.pinyin = "Pls put pinyin here.";
        this.type = "sms_one";
        this.semanticAction = "com.torsazo.semantic.action.SMS";
        this.task = "public.sms"; //Mock the task
        this.query ="发短信给"+name; //Mock The query

        this.content = content;

    }


    /**
     * nameOfJson has to be a JSON object with a string "NAME"; if parsing or the lookup fails, the
     * error is logged and every field this constructor would set, content included, keeps its
     * earlier value.
     */
    public SmsAction(ActionCodeType actionCodeType,String nameOfJson,String fakeSmsQuery,String content) {
        if (!ActionCodeType.SMS.equals(actionCodeType)) {
            throw new RuntimeException("[SpeechSDK]SmsQuery Action code " + actionCodeType + " is not supported in this task");
        }

        try {
            JSONObject jsonObject = new JSONObject(nameOfJson);
            this.name = jsonObject.getString("NAME");
            this.pinyin = "Pls put pinyin or character here.";
            this.type = "sms_one";
            this.semanticAction = "com.torsazo.semantic.action.SMS";
            this.task = "public.sms"; //Mock the task
            this.query = fakeSmsQuery; //Mock The query

            this.content = content;

        }catch (JSONException e) {


            DebugLogger.error("[SpeechSDK]SmsQuery", e.toString() );

        }
    }


    @Override
    protected JSONObject mockParamsJson() throws JSONException {
        // Produces {"details":[...],"content":...}, with the details array built by
        // mockDetailsJson.
        JSONObject jsonObject1 = new JSONObject();
        jsonObject1.put("details",mockDetailsJson());
        jsonObject1.put("content",content);
        return jsonObject1;
    }

    @Override
    protected JSONArray mockDetailsJson() throws JSONException {

        // Always an array holding exactly one contact object.
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("phoneNumber",this.phoneNumber);
        jsonObject.put("name", this.name);
        jsonObject.put("pinyin", this.pinyin);
        jsonArray.put(jsonObject);
        return jsonArray;
    }

    @Override
    protected JSONObject mockExtrasJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // TextUtils.isEmpty treats null as empty; the name is doubled around "::", so "Mom"
        // becomes "Mom::Mom", and phoneNumber is used only when there is no name.
        if (!TextUtils.isEmpty(this.name)){
            jsonObject.put("name", this.name+"::"+this.name);
        }
        else if (!TextUtils.isEmpty(this.phoneNumber)){
            jsonObject.put("phoneNumber",this.phoneNumber+"::"+this.phoneNumber);
        }
        // Empty when both the name and the phone number are empty.
        return jsonObject;
    }
}
