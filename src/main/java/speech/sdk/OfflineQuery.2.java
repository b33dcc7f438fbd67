package speech.sdk;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 离在线切换的基类
 */
class OfflineQuery {

    /**
     * 用于NLU对话服务器查询的query识别原词语
     * **/
    protected String query = "";
    /**
     * 该类型的任务标识符，用于NLU对话服务器查询
     * **/
    protected String task = "";

    /**
     * 语义的动作，用于NLU对话服务器查询
     * **/
    protected String semanticAction = "";


    /**
     * 语义的动作，用于标识
     * **/
    protected String type = "";

    /**
     * Leaves every field at its empty-string default.
     */
    public OfflineQuery(){
    }

    /**
     * Json的语义输入
     * @param jsonString
     * @param inputQuery
     */
    public OfflineQuery(String jsonString, String inputQuery){

        // On a parse failure or a missing "semantic_action", the fields keep their defaults. Task
        // and type then stay "", not the mapped values.
        DebugLogger.debug("[SpeechSDK]OfflineQuery", "bc extras string result:" + jsonString);

        try {
            JSONObject singleQuery = new JSONObject(jsonString);
            String text = inputQuery;
            query = text;

            String semantic_action =singleQuery.getString("semantic_action");
            this.semanticAction = semantic_action;
            // The task comes only from the semantic action. The query text plays no part.
            this.task = mockTaskFromSemantic(semantic_action);
            this.type = mockTypeFromIntent(semantic_action);
            // Null means the action is not one of the three types known to mockTypeFromIntent. The
            // object is still built and keeps its mapped task.
            if (this.type==null){
                DebugLogger.error("[SpeechSDK]OfflineQuery"," get type failed from bc!")   ;
            }

        } catch (JSONException e) {
            DebugLogger.errorWithThrowable("[SpeechSDK]OfflineQuery", "JSONException", e);
        }

    }

    /**
     * Json的语义输入
     * JSON和Bundle 是两种离线的形式
     * @param bundle
     */
    public OfflineQuery(Bundle bundle){
        // Expects a JSON array string under this key. Only element 0 is read, so an empty array
        // throws and is caught below.
        String jsonString = bundle.getString(Constant.SEARCH_RESULT_KEY);

        DebugLogger.debug("[SpeechSDK]OfflineQuery", "bc bundle string result:"+ jsonString);

        try {
            JSONArray jsonArray = new JSONArray(jsonString);

            JSONObject singleQuery = jsonArray.getJSONObject(0);
            // "semantic" holds a second JSON document encoded as a string, so it is parsed again
            // on the next line.
            String semantic_action_string = singleQuery.getString("semantic");

            JSONObject semantic_action = new JSONObject(semantic_action_string);
            String text = singleQuery.getString("query");
            query = text;

            String semantic_action_s =semantic_action.getString("semantic_action");
            this.semanticAction = semantic_action_s;
            this.task = mockTaskFromSemantic(semantic_action_s);
            this.type = mockTypeFromIntent(semantic_action_s);

            if (this.type==null){
                DebugLogger.error("[SpeechSDK]OfflineQuery","get type failed from bc!");
            }

        } catch (JSONException e) {
            DebugLogger.errorWithThrowable("[SpeechSDK]OfflineQuery", "JSONException", e);
        }

    }



    /**
     * 获取 对话服务器的JSON数据
     */
    public JSONObject mockJsonObject(){
        // In org.json, put with a null value removes the key. With the base mockParamsJson, which
        // returns null, "params" is left out.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("query", query);
            jsonObject.put("task", task);
            jsonObject.put("params", mockParamsJson());

            UserInfoUploader.getUserId();
            // Stays "" until a UserInfoUploader has been constructed.
            jsonObject.put("user", UserInfoUploader.getUserId());

        } catch (JSONException e) {

            DebugLogger.errorWithThrowable("[SpeechSDK]OfflineQuery","Get Json Failed",e);
        }
        return jsonObject;
    }

    /**
     * @param semantic
     * @return
     */
    protected String mockTaskFromSemantic(String semantic){
        String task="";
        // The semantic must not be null, because equals is called on it. Any action not listed
        // here, including "", falls through to "public.recorder".
        if (semantic.equals("com.torsazo.semantic.action.CALL")
        ){
            task="public.call";
        } else if (semantic.equals("com.torsazo.semantic.action.SETALARM")){
            task="public.alarm";
        } else if (semantic.equals("com.torsazo.semantic.action.SMS")){
            task="public.sms";
        } else if (semantic.equals(Constant.ACTION_TYPE_CANCEL)
                ||semantic.equals(Constant.ACTION_TYPE_UNKNOWN)){
            task=Constant.TASK_TYPE_CANCEL;
        }
        else {
            task = "public.recorder";
        }
        return task;
    }

    /**
     * Returns null for every action except CALL, SETALARM and SMS.
     */
    private String mockTypeFromIntent(String intent) {

        if (intent == null) return null;
        else if (intent.equals("com.torsazo.semantic.action.CALL")) return "call_one";
        else if (intent.equals("com.torsazo.semantic.action.SETALARM")) return "alarm_one";
        else if (intent.equals("com.torsazo.semantic.action.SMS")) return "sms_one";

        return null;
    }

    /**
     * @return
     */
    protected JSONObject mockSemanticJson() throws JSONException{
    return null;
    }
    /**
     * 获取Params的json数组
     */
    protected  JSONObject mockParamsJson() throws JSONException{
        return null;
    }
    /**
     * 获取Details的json数组
     */
    protected JSONArray mockDetailsJson() throws JSONException{
        return null;
    }

    /**
     * 获取Extras的json数组
     */
    protected JSONObject mockExtrasJson() throws JSONException{
        return null;
    }
    }
