/*
 * Answers query messages by running a search and sending the result, or an error, back through
 * MessageDispatcher.MessageContext.sendData. Search API requests go through SearchApi.ONEBOX and
 * the result is rewrapped as a JSON object. Plain search and recommend queries are posted by
 * QueryProcessor through the application's Volley request queue, and the gzip-decompressed
 * response body is forwarded as is. Before any request, checkNetwork replies with an error if no
 * network is connected. Error replies take one of two JSON shapes, which sendError chooses by the
 * original message path.
 */
package com.torsazo.watch.apps.speech;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.android.search.OneboxRequest;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.R;
import com.torsazo.speech.onebox.QueryParam;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;
import com.torsazo.watch.apps.speech.be.TorsazoResponse;
import com.torsazo.watch.net.QaRequest;

import java.io.Serializable;

import speech.sdk.OneboxApi;
import speech.sdk.SearchApi;
import speech.sdk.ByteArrayRequest;
import speech.sdk.GzipUtils2;
import speech.sdk.JsonParser;
import speech.sdk.Logger2;
import speech.sdk.ServerConfig;
import speech.sdk.QaRequestFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryMessageReceiver implements MessageTargetReceiver {
    /**
     * Endpoint for /query/search messages; the host is read from ServerConfig.serverHost when the
     * class is initialized.
     */
    private static final String SEARCH_URL = "https://" + ServerConfig.serverHost + "/search/qa/";

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext context) {
        String path = context.getMessageEvent().getPath();

        if (Logger2.isDebugEnabled()) {
            Logger2.debug("QueryMessageReciver",
                    "receiveMessage path: " + path + ", param : " + new String(context
                            .getMessageEvent().getData()));
        }

        // The search_api_request prefix must be tested before /query/search, because every path
        // starting with the former also starts with the latter and would otherwise go to
        // processQuery. Method 1 is Volley's Request.Method.POST. Paths that match no prefix get
        // no reply.
        if (path.startsWith("/query/search_api_request")) {
            handleSearchApi(context);
        } else if (path.startsWith("/query/search")) {
            processQuery(context, SEARCH_URL, 1);
        } else if (path.startsWith("/query/recommend")) {
            processQuery(context,
                    "http://heartbeat.example/api/config/mobile/extra/rom_suggestion",
                    Request.Method.GET);
        }

    }

    /**
     * A null QueryParam sends nothing, and an unreachable network gets its error from
     * checkNetwork. Any exception while parsing or queuing sends a server error reply with a null
     * query. A successful request is answered later from QueryProcessor's listeners.
     */
    private void processQuery(MessageDispatcher.MessageContext context, String url, int method) {
        try {
            QueryParam param = JsonParser.fromJson(new String(context
                    .getMessageEvent().getData()), QueryParam.class);
            if (null != param) {
                if (!checkNetwork(context, param.keyword)) {
                    return;
                }
                new QueryProcessor(context).sendQuery(param, url, method);
            }
        } catch (Exception e) {
            Logger2.error("QueryMessageReciver", "Fail to process the query ", e);
            sendError(context, null, context.getContext()
                    .getString(R.string.tips_server_error));
        }
    }

    private void handleSearchApi(final MessageDispatcher.MessageContext context) {

        // The network error reply here carries no query text.
        if (!checkNetwork(context, null)) return;
        final OneboxRequest request = JsonParser.fromJson(
                new String(context.getMessageEvent().getData()),
                OneboxRequest.class);

        SearchApi.ONEBOX.search(TorsazoClient.getInstance(), request)
                .setResultCallback(
                        new ResultCallback() {
                            @Override
                            public void onResult(Result result) {
                                handleResult((OneboxApi.OneboxResult) result);
                            }

                            public void handleResult(final OneboxApi.OneboxResult result) {
                                if (Logger2.isDebugEnabled()) {
                                    Logger2.debug("QueryMessageReciver",
                                            "onResult : status is " + result.getStatus());
                                }

                                // A successful search replies with {content:{data, task}, status,
                                // msgId}. status is "empty" when the data has length zero, for
                                // example an empty string, and "success" otherwise; msgId carries
                                // the result's semantic value.
                                if (result.getStatus().isSuccess()) {
                                    String status = "success";
                                    JSONObject jsonRes = new JSONObject();
                                    JSONObject content = new JSONObject();
                                    try {
                                        if (result.getData().length() == 0) {
                                            status = "empty";
                                        }
                                        content.put("data", result.getData());
                                        content.put("task", request.getTask());
                                        jsonRes.put("content", content);
                                        jsonRes.put("status", status);
                                        jsonRes.put("msgId", result.getSemantic());
                                        MessageDispatcher.MessageContext.sendData(context,
                                                jsonRes.toString().getBytes());
                                    } catch (JSONException e) {
                                        // A JSONException is only logged, so in that case the
                                        // sender gets no reply at all.
                                        Logger2.error("QueryMessageReciver",
                                                "Fail to generate the result ",
                                                e);
                                    }
                                } else {
                                    String errorMsg = context.getContext()
                                            .getString(R.string.tips_server_error);
                                    sendError(context, null, errorMsg);
                                }
                            }
                        }
                );
    }

    /**
     * Returns false after sending the network-unavailable error itself, so callers only need to
     * return; the query, when given, is echoed into the error reply.
     */
    private boolean checkNetwork(MessageDispatcher.MessageContext context, String query) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getContext().
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (null == networkInfo || !networkInfo.isConnected()) {
            sendError(context, query, context.getContext()
                    .getString(R.string.tips_network_unavailable));
            Logger2.debug("QueryMessageReciver", "Network is unavailable.");
            return false;
        } else {
            return true;
        }
    }

    private void sendError(MessageDispatcher.MessageContext context, String query, String msg) {
        byte[] errorResponse;
        // Recommend messages get a BaseResponse with the message and status error. All other paths
        // get a TorsazoResponse error with the message as its description and the query attached.
        // Both are serialized to JSON text and sent as bytes in the default charset.
        if (context.getMessageEvent().getPath().startsWith("/query/recommend")) {
            BaseResponse response = new BaseResponse();
            response.message = msg;
            response.status = "error";
            errorResponse = response.toString().getBytes();
        } else {
            TorsazoResponse response = TorsazoResponse.createErrorResponse();
            response.errorMsg.desc = msg;
            response.content.query = query;
            errorResponse = response.toString().getBytes();
        }
        MessageDispatcher.MessageContext.sendData(context, errorResponse);
    }

    /**
     * toString serializes this through fastjson, so its public fields become the JSON keys of the
     * recommend error reply.
     */
    public static class BaseResponse implements Serializable {
        public String message;
        public String status;

        @Override
        public String toString() {
            return JSON.toJSONString(this);
        }
    }

    /**
     * A non-static inner class, so its listeners can call the outer sendError; the context it
     * holds is where both the success reply and the error reply go.
     */
    class QueryProcessor {
        private MessageDispatcher.MessageContext context;

        private QueryProcessor(MessageDispatcher.MessageContext context) {
            this.context = context;
        }

        private void sendQuery(final QueryParam param, final String url, final int method) {

            // A missing queryType defaults to help. The built QaRequest is serialized to JSON and
            // sent as the request body with the given method.
            final QaRequest request = QaRequestFactory.buildQaRequest(
                    context.getContext(), param, null, param.queryType == null ? "help" :
                            param.queryType);
            Logger2.debugFormat("QueryMessageReciver", "processQuery request:\n\t%s", request);

            final String param1 = JsonParser.toJson(request);

            final ByteArrayRequest searchRequest = new ByteArrayRequest(
                    method, url, param1, createSuccessListener(), createErrorListener(param));

            // Adding to the shared queue only schedules the request; one of the two listeners
            // sends the reply later.
            CompanionApplication.getInstance().appRequestQueue.add(searchRequest);
        }

        private Response.Listener<byte[]> createSuccessListener() {

            return new Response.Listener<byte[]>() {

                @Override
                public void onResponse(final byte[] bytes) {

                    // The response body is treated as gzip data and decompressed, then forwarded
                    // unchanged, so the sender receives the decompressed body with no wrapping.
                    final byte[] data = GzipUtils2.decompress(bytes);
                    if (Logger2.isDebugEnabled()) {
                        Logger2.debug("QueryMessageReciver", "onResponse " + new String(data));
                    }
                    MessageDispatcher.MessageContext.sendData(context, data);
                }
            };
        }

        private Response.ErrorListener createErrorListener(final QueryParam param) {
            return new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The details gathered here go only to the debug log: the cause message, plus
                    // data, notModified, status code and headers when a network response exists.
                    // The sender always receives the generic server error with the original
                    // keyword.
                    StringBuilder builder = new StringBuilder();
                    if (null != error.getCause()) {
                        builder.append(error.getCause().getLocalizedMessage());
                        builder.append("\n");
                    }
                    if (null != error.networkResponse) {
                        builder.append("data: ")
                                .append(new String(error.networkResponse.data))
                                .append("\n");
                        builder.append("notModified: ")
                                .append(error.networkResponse.notModified)
                                .append("\n");
                        builder.append("statusCode: ")
                                .append(error.networkResponse.statusCode)
                                .append("\n");
                        builder.append("headers: ").append(error.networkResponse.headers);
                    }
                    Logger2.debug("QueryMessageReciver", "onErrorResponse() " + builder.toString());

                    String errorMsg = context.getContext()
                            .getString(R.string.tips_server_error);
                    sendError(context, param.keyword, errorMsg);
                }
            };
        }
    }
}
