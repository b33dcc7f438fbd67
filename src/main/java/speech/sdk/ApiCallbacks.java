package speech.sdk;

import com.android.volley.VolleyError;

/**
 * Callbacks of the account requests (AccountRequests). fromNetwork is true for the answer that
 * came from the server.
 */
public class ApiCallbacks {

    public interface Callback2<T> {
        void onResponse(T response, boolean fromNetwork);

        void onError(VolleyError error, boolean fromNetwork);
    }
}
