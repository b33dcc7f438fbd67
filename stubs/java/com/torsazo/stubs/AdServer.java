package com.torsazo.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the ad servers (AdRequestFactory), answering "no ad" to every request:
 * - POST pop.example/api/companion/pop (pop-up ads): an empty list, [].
 * - banner.example/api/watch/banner and banner-oversea.example/api/vpa/banner (banners):
 *   {"error_code":0,"status":"success","result":[]}.
 * Other paths get 404.
 */
public final class AdServer {

    private AdServer() {
    }

    public static void start() throws IOException {
        StubHttp.serve("pop.example", exchange -> answer(exchange, "/api/companion/pop", "[]"));
        String noBanner = "{\"error_code\":0,\"status\":\"success\",\"result\":[]}";
        StubHttp.serve("banner.example", exchange -> answer(exchange, "/api/watch/banner", noBanner));
        StubHttp.serve("banner-oversea.example", exchange -> answer(exchange, "/api/vpa/banner", noBanner));
    }

    /**
     * Only the path is checked. The method, query and body are ignored, so any request to that
     * path gets the same fixed answer.
     */
    private static void answer(HttpExchange exchange, String path, String json) throws IOException {
        if (!path.equals(exchange.getRequestURI().getPath())) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
