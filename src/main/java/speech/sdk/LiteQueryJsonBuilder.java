/*
 * Builds the lite JSON form of a query result by asking the ActionResolver for each field by
 * command name, adding a success status, an empty hint and a random message id. Because of that
 * id, each toJson call produces a different message id.
 */
package speech.sdk;

import com.alibaba.fastjson.JSONObject;

public class LiteQueryJsonBuilder implements QueryJsonBuilder {

    private ActionResolver actionResolver = null;

    public LiteQueryJsonBuilder(ActionResolver resolver) {
        actionResolver = resolver;
    }

    @Override
    public String toJson()
    {
        JSONObject object = new JSONObject();

        object.put("control", actionResolver.execute("get_control"));
        object.put("clientAction", actionResolver.execute("get_client_action"));
        object.put("contexHint", "");
        object.put("status", "success");
        object.put("messageId", StringUtils.randomUuid());
        object.put("languageOutput", actionResolver.execute("get_language_output"));
        object.put("clientData", actionResolver.execute("get_client_data"));
        object.put("query", actionResolver.execute("get_query"));

        return  object.toString();
    }
}
