/*
 * Every public method here forwards to send, which wraps the bean in a BeanRequest and queues it.
 * The bean alone decides the HTTP method, URL, content type and body bytes, so the method names
 * carry no behaviour. Transport failures and parse failures both end in callback.onError with
 * fromNetwork true, and successes end in callback.onResponse with true.
 */
package speech.sdk;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.torsazo.companion.AppInitializer;
import com.torsazo.companion.account.network.api.AccountInfo;
import com.torsazo.companion.account.network.api.RequestBean;
import com.torsazo.companion.account.network.api.ResponseBean;

import java.nio.charset.StandardCharsets;

/**
 * Sends a RequestBean to its server on the app's Volley queue: the bean's JSON is the body, the
 * answer is parsed into the bean's response class and handed to the callback on the main thread.
 * The returned Request can be cancelled.
 */
public class AccountRequests {

    public static <T extends ResponseBean> Request send(Context context, RequestBean<T> bean,
            final ApiCallbacks.Callback2 callback) {
        AppInitializer initializer = AppInitializer.getInstance(context);
        // Runs before appRequestQueue is read on the next line, so the add goes to whichever queue
        // that field holds once Volley has been set up.
        initializer.initVolley();
        Request<T> request = new BeanRequest<>(bean, callback);
        // Volley's add returns the request it was given, so callers get this BeanRequest back and
        // can cancel it, which also keeps the callback from being delivered.
        return initializer.appRequestQueue.add(request);
    }

    /**
     * Like the wrappers below, this takes a raw RequestBean and passes it unchanged to send; the
     * endpoint called depends only on the bean's method() and url().
     */
    public static Request request(Context context, RequestBean bean, ApiCallbacks.Callback2 callback) {
        return send(context, bean, callback);
    }

    public static Request requestAccountInfo(Context context, RequestBean bean,
            ApiCallbacks.Callback2 callback) {
        return send(context, bean, callback);
    }

    /**
     * AccountInfo is itself the RequestBean here and supplies its own URL, method and body.
     */
    public static Request sendAccount(Context context, AccountInfo accountInfo,
            ApiCallbacks.Callback2 callback) {
        return send(context, accountInfo, callback);
    }

    public static Request logoutRequest(Context context, RequestBean bean,
            ApiCallbacks.Callback2 callback) {
        return send(context, bean, callback);
    }

    public static Request changePassword(Context context, RequestBean bean,
            ApiCallbacks.Callback2 callback) {
        return send(context, bean, callback);
    }

    public static Request requestPoiList(Context context, RequestBean bean,
            ApiCallbacks.Callback2 callback) {
        return send(context, bean, callback);
    }

    public static Request sendPoiSync(Context context, RequestBean bean,
            ApiCallbacks.Callback2 callback) {
        return send(context, bean, callback);
    }

    public static Request requestBackup(Context context, RequestBean bean,
            ApiCallbacks.Callback2 callback) {
        return send(context, bean, callback);
    }

    public static Request uploadSettings(Context context, RequestBean bean,
            ApiCallbacks.Callback2 callback) {
        return send(context, bean, callback);
    }

    public static Request checkBindPayment(Context context, RequestBean bean,
            ApiCallbacks.Callback2 callback) {
        return send(context, bean, callback);
    }

    public static Request bindPayment(Context context, RequestBean bean,
            ApiCallbacks.Callback2 callback) {
        return send(context, bean, callback);
    }

    private static class BeanRequest<T extends ResponseBean> extends Request<T> {
        private final RequestBean<T> bean;
        private final ApiCallbacks.Callback2 callback;

        BeanRequest(RequestBean<T> bean, final ApiCallbacks.Callback2 callback) {
            // The listener captures callback, so every Volley error reaches onError with
            // fromNetwork true, including the ParseError built in parseNetworkResponse.
            super(bean.method(), bean.url(), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onError(error, true);
                }
            });
            this.bean = bean;
            this.callback = callback;
            // Keeps Volley from reading or storing cached responses, so the cache headers parsed
            // below are never written and every send goes to the server.
            setShouldCache(false);
        }

        @Override
        public String getBodyContentType() {
            return bean.contentType();
        }

        @Override
        public byte[] getBody() {
            return bean.body();
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                // The body is decoded as UTF-8 whatever charset the headers name; for example, a
                // reply of {} still yields an instance of responseClass with default fields.
                T result = JSON.parseObject(new String(response.data, StandardCharsets.UTF_8),
                        bean.responseClass());
                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            } catch (RuntimeException e) {
                return Response.error(new ParseError(e));
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void deliverResponse(T response) {
            callback.onResponse(response, true);
        }
    }
}
