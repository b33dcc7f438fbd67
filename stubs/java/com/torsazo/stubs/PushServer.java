package com.torsazo.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import speech.sdk.RegisterProto;

/**
 * Stands in for the push registration server (POST device-info-collector.example/nickname_info,
 * body a RegisterProto.RegisterRequest): type 0 registers the package (and its user name) for
 * the device's pushes, type 1 unregisters it; both answer {"statusCode":0}. A request without a
 * device id or package answers {"statusCode":1}.
 */
public final class PushServer {
    /** device id -> package -> user name, as registered. */
    public static final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();

    private PushServer() {
    }

    public static void start() throws IOException {
        StubHttp.serve("device-info-collector.example", PushServer::handle);
    }

    public static Set<String> packages(String deviceId) {
        return registrations.getOrDefault(deviceId, Map.of()).keySet();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!"/nickname_info".equals(exchange.getRequestURI().getPath())
                || !"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        RegisterProto.RegisterRequest request =
                RegisterProto.RegisterRequest.parseFrom(exchange.getRequestBody().readAllBytes());
        int status = 0;
        if (request.deviceId.isEmpty() || request.packageName.isEmpty()) {
            status = 1;
        } else if (request.type == 0) {
            registrations.computeIfAbsent(request.deviceId, id -> new ConcurrentHashMap<>())
                    .put(request.packageName, request.userName);
        } else {
            registrations.getOrDefault(request.deviceId, new ConcurrentHashMap<>()).remove(request.packageName);
        }
        byte[] body = ("{\"statusCode\":" + status + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
