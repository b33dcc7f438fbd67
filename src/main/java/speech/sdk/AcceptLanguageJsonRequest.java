/*
 * Volley request that sends a string body with only an Accept-Language header, taken from
 * LanguageHelper, and hands the raw response bytes back to the listener as a String.
 */
package speech.sdk;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * description ： 支持Accept-Language
 */
public class AcceptLanguageJsonRequest extends JsonRequest<String> {

    public AcceptLanguageJsonRequest(int method, String url, String requestBody, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map is built on each call, so Accept-Language is the only header sent and
        // whatever the superclass would return is replaced.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept-Language", LanguageHelper.getAcceptLanguage());
        return headers;
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        // The cache entry passed is null, so Volley caches nothing. The bytes are decoded with the
        // platform default charset. An absent or empty body returns null rather than a success.
        if (response.data != null && response.data.length > 0) {
            return Response.success(new String(response.data), null);
        }
        return null;
    }
}
