/*
 * Builds the onebox JSON form of a query result: a success status plus a content object whose
 * fields come from the ActionResolver by command name. The constructor rejects a null resolver. If
 * building the content throws a JSONException, the error is logged and the object is returned with
 * only its status.
 */
package speech.sdk;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class OneboxJsonBuilder implements QueryJsonBuilder {

	private static final String TAG = "[SpeechSDK]" + OneboxJsonBuilder.class.getSimpleName();
	private ActionResolver analyzer = null;
	
	public OneboxJsonBuilder(ActionResolver analyzer)
	{
		this.analyzer = analyzer;
		
		if(this.analyzer == null)
		{
			throw new RuntimeException(TAG + " OfflineQueryAnalyzer is not set");
		}
	}

	@Override
	public String toJson()
	{
		JSONObject result = new JSONObject();

		try
		{
			result.put("status", "success");
			result.put("content", buildContent());
		}
		catch(JSONException e)
		{
			Log.e(TAG, "Error occurs during building onebox result" + e.toString());
		}
		
		return result.toString();
	}
	
	private JSONObject buildContent() throws JSONException
	{
		JSONObject content = new JSONObject();
		
		content.put("task", analyzer.execute("get_task"));
		content.put("query", analyzer.execute("get_query"));
		content.put("searchQuery", analyzer.execute("get_search_query"));
		content.put("msg_id", "");
		content.put("data", analyzer.execute("mock_data_json"));
		
		// The resolver must return an org.json JSONObject or null here, or the cast throws. When
		// it returns null, the semantic field is left out.
		JSONObject semanticJson = (JSONObject)analyzer.execute("mock_semantic_json");
		if(semanticJson != null)
		{
			content.put("semantic", semanticJson);
		}
		content.put("confidence", 0.0);
		
		return content;
	}
}
