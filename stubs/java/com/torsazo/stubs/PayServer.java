package com.torsazo.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the payment proxy (pay.vendor.example/mammon/proxy), keeping which wwids have
 * signed the Alipay no-password agreement:
 * - GET /mammon/proxy/aliPay?wwid=W: {"errorCode":0,"isOpen":...}
 * - GET /mammon/proxy/sign/aliPay?wwid=W: {"errorCode":0,"redirectUrl":...}, the agreement page
 *   that the user signs in Alipay; {@link #sign} is the user signing there.
 * - GET /mammon/proxy/unsign/aliPay?wwid=W: ends the agreement, {"errorCode":0}.
 * No wwid gives {"errorCode":1,"errorMsg":"no wwid"}; other paths get 404.
 */
public final class PayServer {
    public static final Set<String> signed = ConcurrentHashMap.newKeySet();

    private PayServer() {
    }

    public static void start() throws IOException {
        StubHttp.serve("pay.vendor.example", PayServer::handle);
    }

    /** The user signs the agreement on the page that the sign URL opened. */
    public static void sign(String wwid) {
        signed.add(wwid);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String wwid = query != null && query.startsWith("wwid=") ? query.substring(5) : "";
        String json;
        if (!path.startsWith("/mammon/proxy/")) {
            exchange.sendResponseHeaders(404, -1);
            return;
        } else if (wwid.isEmpty() || "null".equals(wwid)) {
            json = "{\"errorCode\":1,\"errorMsg\":\"no wwid\"}";
        } else if (path.equals("/mammon/proxy/aliPay")) {
            json = "{\"errorCode\":0,\"isOpen\":" + signed.contains(wwid) + "}";
        } else if (path.equals("/mammon/proxy/sign/aliPay")) {
            json = "{\"errorCode\":0,\"redirectUrl\":\"https://pay.vendor.example/mammon/agreement?wwid=" + wwid + "\"}";
        } else if (path.equals("/mammon/proxy/unsign/aliPay")) {
            signed.remove(wwid);
            json = "{\"errorCode\":0}";
        } else {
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
