package speech.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for offline queries. Constructors must set type, semanticAction, task and query, because
 * their getters throw RuntimeException while those are null.
 */
public class OfflineQuery implements ActionResolver{
	protected String type = null;
	protected String semanticAction = null;
	protected String task = null;
	protected String query = null;
	protected String searchQuery = "";
	
	public OfflineQuery(){
	}
	
	enum QueryKind {
		GET_QUERY, GET_SEARCH_QUERY, GET_SEMANTIC_ACTION, GET_TASK, GET_TYPE,
		MOCK_DATA_JSON, MOCK_DETAILS_JSON, MOCK_EXTRAS_JSON, MOCK_PARAMS_JSON, MOCK_SEMANTIC_JSON
	}
	
	// Dispatches to the method named by the given key
	@Override
	public Object execute(String methodName) {
		// The name is upper-cased to match the enum, so "mock_data_json" gives MOCK_DATA_JSON. An
		// unknown name throws IllegalArgumentException. Only JSONException is caught, so getter
		// exceptions propagate.
		QueryKind key = QueryKind.valueOf(methodName.toUpperCase());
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
		// Reached only after a logged JSONException.
		return null;
	}
	
	/**
	 * The shape is [{source:"", params:{details:[...]}, type}]. mockParamsJson runs before
	 * getType.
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
	
	protected JSONObject mockParamsJson() throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("details", mockDetailsJson());
		return jsonObj;
	}
	
	/**
	 * The default is a single empty object.
	 */
	protected JSONArray mockDetailsJson() throws JSONException {
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObj = new JSONObject();
		jsonArray.put(jsonObj);
		return jsonArray;
	}
	
	/**
	 * The shape is {action, extras}. Subclasses may return null instead.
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
	
	public String getSearchQuery(){
		// Defaults to "" and never throws, unlike the other getters.
		return searchQuery;
	}
	
	protected JSONObject mockExtrasJson() throws JSONException {
		JSONObject jsonObj = new JSONObject();
		return jsonObj;
	}

}
