package com.torsazo.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the mobile config server, config.example:
 * - GET /api/config/mobile/extra/notification_blacklist (NotificationDataSetting): the apps whose
 *   notifications the watch should not get, a JSON array of package names (BLACKLIST).
 * Other paths get 404.
 */
public final class ConfigServer {
    public static final List<String> BLACKLIST = new CopyOnWriteArrayList<>();

    private ConfigServer() {
    }

    public static void start() throws IOException {
        StubHttp.serve("config.example", ConfigServer::config);
    }

    private static void config(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())
                || !"/api/config/mobile/extra/notification_blacklist".equals(exchange.getRequestURI().getPath())) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = new JSONArray(BLACKLIST).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
