/*
 * Sends body as UTF-8 JSON and returns the response bytes unparsed, with a cache entry built from
 * the response headers.
 */
package speech.sdk;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Volley request that sends a JSON string body and hands the raw response bytes to the listener.
 * It asks for a gzip body, which the listeners decompress themselves.
 */
public class ByteArrayRequest extends Request<byte[]> {
    private final String body;
    private final Response.Listener<byte[]> listener;

    public ByteArrayRequest(int method, String url, String body, Response.Listener<byte[]> listener,
            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.body = body;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() {
        // A fresh map replaces Volley's default headers, so gzip is the only header returned here.
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Encoding", "gzip");
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // A null body sends the request with no body.
        return body == null ? null : body.getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // response.data goes on to deliverResponse untouched; only the cache entry is derived from
        // the headers.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        // A null listener would throw here; otherwise it is called once per successful response.
        listener.onResponse(response);
    }
}
