/*
 * Holds the fields of one offline speech result (query text, task, type, semantic action) and
 * turns them into JSON shapes that callers request by name through execute. Fields come either
 * from a subclass constructor or from one of two parsing constructors, which read a
 * semantic_action string and map it to a task and a type. The mock methods nest: mockDataJson
 * wraps mockParamsJson, which wraps mockDetailsJson, and mockSemanticJson wraps mockExtrasJson, so
 * subclasses change the output by overriding the inner pieces. The getters for type, task, query
 * and semantic action throw while their field is null. So mockDataJson needs type set, and the
 * base mockSemanticJson needs semanticAction set.
 */
package speech.sdk;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineQuery implements ActionResolver{
	/**
	 * Stays null until a constructor sets it, and getType throws while it is null.
	 */
	protected String type = null;
	protected String semanticAction = null;
	protected String task = null;
	protected String query = null;
	/**
	 * No constructor here assigns it, so getSearchQuery returns an empty string unless a subclass
	 * does.
	 */
	protected String searchQuery = "";
	
	/**
	 * Leaves all fields at their defaults. Subclasses set type, task, semanticAction and query
	 * themselves.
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
        // and type then stay null, not the mapped values.
        DebugLogger.debug("[SpeechSDK]OfflineQuery", "bc extras string result:" + jsonString);

        try {
            JSONObject singleQuery = new JSONObject(jsonString);
            String text = inputQuery;
            // query takes the caller's text, not a value from the JSON.
            query = text;

            String semantic_action =singleQuery.getString("semantic_action");
            this.semanticAction = semantic_action;
            // Example: com.torsazo.semantic.action.SMS maps to task public.sms and type sms_one.
            // An action outside the three known ones still gets a task but a null type.
            this.task = mockTaskFromSemantic(semantic_action);
            this.type = mockTypeFromIntent(semantic_action);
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
        // Expects a JSON array string under SEARCH_RESULT_KEY. Its first element must have a query
        // field and a semantic field that is itself a JSON string.
        String jsonString = bundle.getString(Constant.SEARCH_RESULT_KEY);

        DebugLogger.debug("[SpeechSDK]OfflineQuery", "bc bundle string result:"+ jsonString);

        try {
            JSONArray jsonArray = new JSONArray(jsonString);

            // Only the first element is read. getJSONObject(0) throws on an empty array, which
            // leaves every field at its default.
            JSONObject singleQuery = jsonArray.getJSONObject(0);
            String semantic_action_string = singleQuery.getString("semantic");

            // The semantic value is JSON encoded as a string, so it needs a second parse.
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
        // In org.json, put with a null value removes the key: a null query, task or user is left
        // out.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("query", query);
            jsonObject.put("task", task);
            // params comes from the overridable mockParamsJson, so subclasses shape this payload
            // too.
            jsonObject.put("params", mockParamsJson());

            UserInfoUploader.getUserId();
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
        // Any action not matched falls back to public.recorder, so the result is never null.
        // Cancel and unknown actions share Constant.TASK_TYPE_CANCEL.
        String task="";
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

    private String mockTypeFromIntent(String intent) {

        // Returns null for null and for every action other than CALL, SETALARM and SMS. A null
        // type makes getType and mockDataJson throw later.
        if (intent == null) return null;
        else if (intent.equals("com.torsazo.semantic.action.CALL")) return "call_one";
        else if (intent.equals("com.torsazo.semantic.action.SETALARM")) return "alarm_one";
        else if (intent.equals("com.torsazo.semantic.action.SMS")) return "sms_one";

        return null;
    }
	
	/**
	 * Constant names equal execute's argument after upper-casing, so callers pass the method name
	 * in snake case.
	 */
	enum QueryKind {
		GET_QUERY, GET_SEARCH_QUERY, GET_SEMANTIC_ACTION, GET_TASK, GET_TYPE,
		MOCK_DATA_JSON, MOCK_DETAILS_JSON, MOCK_EXTRAS_JSON, MOCK_PARAMS_JSON, MOCK_SEMANTIC_JSON
	}
	
	// Dispatches to the method named by the given key
	@Override
	public Object execute(String methodName) {
		// valueOf throws IllegalArgumentException for an unknown name, outside the try. Example:
		// "mock_data_json" becomes MOCK_DATA_JSON, while "mockDataJson" becomes MOCKDATAJSON and
		// throws.
		QueryKind key = QueryKind.valueOf(methodName.toUpperCase());
		// Only JSONException is caught, and it turns into a null result. The RuntimeException a
		// getter throws on a null field reaches the caller.
		try {
			switch (key) {
			case MOCK_DATA_JSON:
				return mockDataJson();
			case MOCK_SEMANTIC_JSON:
				return mockSemanticJson();
			case MOCK_DETAILS_JSON:
				return mockDetailsJson();
			case MOCK_PARAMS_JSON:
				return mockParamsJson();
			case MOCK_EXTRAS_JSON:
				return mockExtrasJson();
			case GET_QUERY:
				return getQuery();
			case GET_TYPE:
				return getType();
			case GET_TASK:
				return getTask();
			case GET_SEMANTIC_ACTION:
				return getSemanticAction();
			case GET_SEARCH_QUERY:
				return getSearchQuery();
			default: break;
			}
		} catch (JSONException e) {
			DebugLogger.errorWithThrowable("[SpeechSDK]OfflineQuery", "JSON Exception:", e);
		}
		return null;
	}
	
	/**
	 * Builds a one-element array [{source: "", params: mockParamsJson(), type}]. It throws when
	 * type is null.
	 */
	public JSONArray mockDataJson() throws JSONException {
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("source", "");
		jsonObj.put("params", mockParamsJson());
		jsonObj.put("type", getType());
		jsonArray.put(jsonObj);
		return jsonArray;
	}
	
	protected String getType(){
		if(type == null){
			throw new RuntimeException("[SpeechSDK]OfflineQueryPls set the type first!");
		}
		else{
			return type;
		}
	}
	
	/**
	 * Default params are {details: mockDetailsJson()}. OpenCloseAppQuery replaces the whole
	 * object.
	 */
	protected JSONObject mockParamsJson() throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("details", mockDetailsJson());
		return jsonObj;
	}
	
	/**
	 * The base details are an array holding one empty object.
	 */
	protected JSONArray mockDetailsJson() throws JSONException {
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObj = new JSONObject();
		jsonArray.put(jsonObj);
		return jsonArray;
	}
	
	/**
	 * Returns {action, extras}. ContactVoiceQuery and OpenCloseAppQuery override this to return
	 * null.
	 */
	public JSONObject mockSemanticJson() throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("action", getSemanticAction());
		jsonObj.put("extras", mockExtrasJson());
		return jsonObj;
	}
	
	protected String getSemanticAction(){
		if(semanticAction == null){
			throw new RuntimeException("[SpeechSDK]OfflineQueryPls set the type first!");
		}
		else{
			return semanticAction;
		}
	}
	
	public String getTask(){
		if(task == null){
			throw new RuntimeException("[SpeechSDK]OfflineQueryPls set the task first!");
		}
		else{
			return task;
		}
	}
	
	public String getQuery(){
		if(query == null){
			throw new RuntimeException("[SpeechSDK]OfflineQueryPls set the query first!");
		}
		else{
			return query;
		}
	}
	
	/**
	 * Never throws, unlike the other getters.
	 */
	public String getSearchQuery(){
		return searchQuery;
	}
	
	/**
	 * The base extras are an empty object. CallQuery and BroadLinkQuery fill it.
	 */
	protected JSONObject mockExtrasJson() throws JSONException {
		JSONObject jsonObj = new JSONObject();
		return jsonObj;
	}

}
