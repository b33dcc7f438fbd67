package com.torsazo.stubs;

import com.sun.net.httpserver.HttpExchange;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the update servers: updates.example (the phone app's, UpdateChecker) and
 * ota.example (the watch's ROM, OtaUpdateManager).
 * - GET /api/latest.json?app=APP&...: the latest.json released for APP on that host, with "md5",
 *   "size" and "url" filled from its package where the release does not set them; 404 when none.
 * - GET /packages/APP: the released package file itself.
 * Releases are kept in memory (release, withdraw).
 */
public final class UpdateServer {
    private static final Map<String, JSONObject> LATEST = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> PACKAGES = new ConcurrentHashMap<>();

    private UpdateServer() {
    }

    public static void start() throws IOException {
        StubHttp.serve("updates.example", UpdateServer::handle);
        StubHttp.serve("ota.example", UpdateServer::handle);
    }

    /** Releases latest (a latest.json) with its package on host for the app it names. */
    public static void release(String host, String latest, byte[] pkg) {
        JSONObject json = JSON.parseObject(latest);
        String app = json.getString("app");
        if (!json.containsKey("md5")) {
            json.put("md5", md5(pkg));
        }
        if (!json.containsKey("size")) {
            json.put("size", pkg.length);
        }
        if (!json.containsKey("url")) {
            json.put("url", "http://" + host + "/packages/" + app);
        }
        LATEST.put(host + "/" + app, json);
        PACKAGES.put(host + "/" + app, pkg);
    }

    public static void withdraw() {
        LATEST.clear();
        PACKAGES.clear();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if ("/api/latest.json".equals(path)) {
            JSONObject latest = LATEST.get(host + "/" + query(exchange, "app"));
            body = latest == null ? null : latest.toJSONString().getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/packages/")) {
            body = PACKAGES.get(host + "/" + path.substring("/packages/".length()));
        }
        if (!"GET".equals(exchange.getRequestMethod()) || body == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    public static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
