package com.torsazo.stubs;

import com.google.protobuf.nano.MessageNano;
import com.sun.net.httpserver.HttpExchange;
import com.torsazo.companion.ConstantsProto;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the vendor's watch-binding service (https://watch-service.vendor.example/api/device/,
 * speech.sdk.ApiClient): POST bind with a TicAssistantRequest's BindInfo binds the watch (by device
 * id) to the account of its wwid; PUT unbind with an UnbindInfo removes it. The answer is a
 * TicAssistantResponse whose ok says whether the request named a device (and, for unbind, a bound
 * one).
 */
public final class BindServer {
    /** device id -> the BindInfo it was bound with. */
    public static final Map<String, ConstantsProto.BindInfo> bound = new ConcurrentHashMap<>();

    private BindServer() {
    }

    public static void start() throws IOException {
        StubHttp.serve("watch-service.vendor.example", BindServer::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        ConstantsProto.TicAssistantRequest request =
                ConstantsProto.TicAssistantRequest.parseFrom(exchange.getRequestBody().readAllBytes());
        ConstantsProto.TicAssistantResponse response = new ConstantsProto.TicAssistantResponse();
        if ("/api/device/bind".equals(path) && "POST".equals(method)) {
            if (request.bindInfo != null && !request.bindInfo.deviceId.isEmpty()) {
                bound.put(request.bindInfo.deviceId, request.bindInfo);
                response.ok = true;
            }
        } else if ("/api/device/unbind".equals(path) && "PUT".equals(method)) {
            response.ok = request.unbindInfo != null
                    && bound.remove(request.unbindInfo.deviceId) != null;
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = MessageNano.toByteArray(response);
        exchange.getResponseHeaders().set("Content-Type", "application/x-protobuf");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
