package com.torsazo.stubs;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the weather app's geodecoder (http://m.weather-app.example/route/location-service/
 * geodecoder?lat=..&lng=..), which can't be had: it names the place nearest to the point among the
 * districts it knows, as {city, sublocality}.
 */
public class WeatherServer {
    /** city, district, latitude, longitude */
    private static final Object[][] PLACES = {
            {"北京市", "海淀区", 39.96, 116.30}, {"北京市", "朝阳区", 39.92, 116.44},
            {"上海市", "浦东新区", 31.22, 121.54}, {"上海市", "徐汇区", 31.19, 121.44},
            {"深圳市", "南山区", 22.53, 113.93}, {"广州市", "天河区", 23.12, 113.36}};

    public static void start() throws IOException {
        StubHttp.serve("m.weather-app.example", WeatherServer::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/route/location-service/geodecoder")) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        double lat = Double.NaN;
        double lng = Double.NaN;
        for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals("lat")) {
                lat = Double.parseDouble(kv[1]);
            } else if (kv.length == 2 && kv[0].equals("lng")) {
                lng = Double.parseDouble(kv[1]);
            }
        }
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        Object[] nearest = PLACES[0];
        for (Object[] place : PLACES) {
            if (distance(place, lat, lng) < distance(nearest, lat, lng)) {
                nearest = place;
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("city", nearest[0]);
        answer.put("sublocality", nearest[1]);
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static double distance(Object[] place, double lat, double lng) {
        double dLat = (Double) place[2] - lat;
        double dLng = (Double) place[3] - lng;
        return dLat * dLat + dLng * dLng;
    }
}
