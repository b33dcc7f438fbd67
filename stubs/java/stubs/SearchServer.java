package stubs;

import com.torsazo.stubs.StubHttp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Stands in for the onebox search server (POST https://m.search.example/search/detail, called by
 * OneboxSearchStub) and the QA server (POST https://m.speech-api.example/search/qa/, called by
 * QueryMessageReceiver), which can't be had. Searching itself is what they can't do here: the
 * onebox answer holds one item of the request's task with the request's parameters, and the QA
 * answer (gzipped, as the real one) states the question back with its kind. A request without a
 * task (onebox) or a query (QA) is refused with 400.
 */
public class SearchServer {
    private static boolean started;

    public static synchronized void start() {
        if (!started) {
            try {
                StubHttp.serve("m.search.example", SearchServer::onebox);
                StubHttp.serve("m.speech-api.example", SearchServer::qa);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            started = true;
        }
    }

    private static JSONObject request(HttpExchange exchange) throws IOException {
        try {
            return JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void onebox(HttpExchange exchange) throws IOException {
        JSONObject request = request(exchange);
        if (request == null || request.getString("task") == null || request.getString("task").isEmpty()) {
            send(exchange, 400, new byte[0]);
            return;
        }
        JSONObject params = new JSONObject();
        JSONArray items = request.getJSONArray("params");
        for (int i = 0; items != null && i < items.size(); i++) {
            params.put(items.getJSONObject(i).getString("key"), items.getJSONObject(i).getString("value"));
        }
        JSONObject item = new JSONObject();
        item.put("type", request.getString("task"));
        item.put("params", params);
        JSONObject semantic = new JSONObject();
        semantic.put("task", request.getString("task"));
        semantic.put("address", request.getString("address"));
        JSONObject content = new JSONObject();
        content.put("data", new JSONArray().fluentAdd(item));
        content.put("semantic", semantic);
        content.put("msgId", request.getString("msg_id"));
        JSONObject answer = new JSONObject();
        answer.put("status", "success");
        answer.put("content", content);
        send(exchange, 200, answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void qa(HttpExchange exchange) throws IOException {
        JSONObject request = request(exchange);
        if (request == null || request.getString("query") == null || request.getString("query").isEmpty()) {
            send(exchange, 400, new byte[0]);
            return;
        }
        JSONObject params = new JSONObject();
        params.put("text", request.getString("query"));
        params.put("query_type", request.getString("query_type"));
        JSONObject item = new JSONObject();
        item.put("type", "content");
        item.put("params", params);
        JSONObject content = new JSONObject();
        content.put("msg_id", request.getString("msg_id"));
        content.put("query", request.getString("query"));
        content.put("task", request.getString("task") == null ? "" : request.getString("task"));
        content.put("data", new JSONArray().fluentAdd(item));
        JSONObject answer = new JSONObject();
        answer.put("status", "success");
        answer.put("content", content);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(answer.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        send(exchange, 200, zipped.toByteArray());
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(body);
        }
    }
}
