package com.torsazo.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the health cloud, health.api.example (CloudApiClient, CloudApi): the data points of
 * each user (the user_id header; requests without user_id and token get 401), kept in memory.
 * - POST /data/{source}/dataset, body {data_set:{points:[{data_type, start_time_millis,
 *   end_time_millis, int_val, ...}]}}: stores the points under the source. A point whose data type
 *   and start the source already holds is not stored again; such points make the answer
 *   err_code 400102 with them in repeatDatas, else err_code 0.
 * - GET /data/{source}/dataset?start=&end=&data_type=: {data_set:{points:[...]}}, the points of
 *   that type starting in [start, end]; a "derived:" source merges all the user's sources.
 * Other paths get 404.
 */
public final class HealthServer {
    /** user id -> source -> points, each a JSON object as pushed. */
    public static final Map<String, Map<String, List<JSONObject>>> POINTS = new HashMap<>();

    private HealthServer() {
    }

    public static void start() {
        try {
            StubHttp.serve("health.api.example", HealthServer::handle);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String user = exchange.getRequestHeaders().getFirst("user_id");
        String token = exchange.getRequestHeaders().getFirst("token");
        String[] parts = exchange.getRequestURI().getPath().split("/");
        if (parts.length != 4 || !"data".equals(parts[1]) || !"dataset".equals(parts[3])) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        // Any non-empty token passes. It is never checked against the user, and user_id alone
        // picks whose points are read or written.
        if (user == null || user.isEmpty() || token == null || token.isEmpty()) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        String source = URLDecoder.decode(parts[2], "UTF-8");
        try {
            JSONObject answer;
            // One lock covers all users. The points live only in this map, so nothing outlives the
            // running stub.
            synchronized (POINTS) {
                Map<String, List<JSONObject>> sources = POINTS.computeIfAbsent(user, k -> new HashMap<>());
                // Any method other than POST is treated as a read, so PUT or DELETE also run pull.
                if ("POST".equals(exchange.getRequestMethod())) {
                    answer = push(sources.computeIfAbsent(source, k -> new ArrayList<>()),
                            new JSONObject(read(exchange.getRequestBody())));
                } else {
                    answer = pull(sources, source, query(exchange));
                }
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (JSONException | RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
        }
    }

    private static JSONObject push(List<JSONObject> stored, JSONObject request) throws JSONException {
        JSONArray points = request.getJSONObject("data_set").optJSONArray("points");
        JSONArray repeated = new JSONArray();
        for (int i = 0; points != null && i < points.length(); i++) {
            JSONObject point = points.getJSONObject(i);
            if (find(stored, point.getString("data_type"), point.getLong("start_time_millis")) != null) {
                repeated.put(new JSONObject().put("dataType", point.getString("data_type"))
                        .put("startTimeInMs", point.getLong("start_time_millis"))
                        .put("endTimeInMs", point.optLong("end_time_millis")));
            } else {
                stored.add(point);
            }
        }
        JSONObject answer = new JSONObject().put("err_code", repeated.length() == 0 ? 0 : 400102);
        if (repeated.length() > 0) {
            answer.put("err_msg", "data overlapped").put("repeatDatas", repeated);
        }
        return answer;
    }

    private static JSONObject pull(Map<String, List<JSONObject>> sources, String source,
                                   Map<String, String> query) throws JSONException {
        long start = Long.parseLong(query.get("start"));
        long end = Long.parseLong(query.get("end"));
        String type = query.get("data_type");
        JSONArray points = new JSONArray();
        for (Map.Entry<String, List<JSONObject>> entry : sources.entrySet()) {
            if (!source.startsWith("derived:") && !source.equals(entry.getKey())) {
                continue;
            }
            for (JSONObject point : entry.getValue()) {
                long time = point.getLong("start_time_millis");
                if (point.getString("data_type").equals(type) && time >= start && time <= end) {
                    points.put(point);
                }
            }
        }
        return new JSONObject().put("data_set", new JSONObject().put("data_source_name", source)
                .put("points", points));
    }

    private static JSONObject find(List<JSONObject> stored, String type, long start) throws JSONException {
        for (JSONObject point : stored) {
            if (point.getString("data_type").equals(type) && point.getLong("start_time_millis") == start) {
                return point;
            }
        }
        return null;
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
