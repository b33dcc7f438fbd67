package com.torsazo.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the mobile config server, config.example:
 * - GET /api/config/mobile/extra/notification_blacklist (NotificationDataSetting): the apps whose
 *   notifications the watch should not get, a JSON array of package names (BLACKLIST).
 * - GET /api/config/mobile/extra/region_default_unit (ChooseLanguageFragment): each country's
 *   default units, temperature and date format (the table that the app also ships).
 * Other paths get 404.
 */
public final class ConfigServer {
    public static final List<String> BLACKLIST = new CopyOnWriteArrayList<>();
    private static final String REGION_DEFAULTS = shippedRegionDefaults();

    private ConfigServer() {
    }

    public static void start() throws IOException {
        StubHttp.serve("config.example", ConfigServer::config);
    }

    private static String shippedRegionDefaults() {
        try {
            return new String(Files.readAllBytes(Paths.get("src/main/assets/default_country_setting.json")),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "{}";
        }
    }

    private static void config(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String answer;
        if (!"GET".equals(exchange.getRequestMethod())) {
            answer = null;
        } else if ("/api/config/mobile/extra/notification_blacklist".equals(path)) {
            answer = new JSONArray(BLACKLIST).toString();
        } else if ("/api/config/mobile/extra/region_default_unit".equals(path)) {
            answer = REGION_DEFAULTS;
        } else {
            answer = null;
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
