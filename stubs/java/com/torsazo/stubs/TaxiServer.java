package com.torsazo.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

/**
 * Stands in for the taxi servers, which can't be had: the account's taxi bindings
 * (https://api.example/taxi/..., answered as the account server answers, {errorCode, errorMsg,
 * ...}) and the onebox DiDi service (.../public.taxi/api/extra/didi/... on m.company.example and
 * m.vendor.example, gzip JSON {status, step, errmsg}). State is in memory, keyed by the session
 * token or the user id: a DiDi bind or login takes the code "texted" for it (printed and kept in
 * smsCode), an Uber bind is done once its authorization page is opened.
 */
public class TaxiServer {
    private static final Map<String, String> bound = new HashMap<>();
    private static final Map<String, String> codes = new HashMap<>();
    /** Each user's open order: its polls so far, and its number. */
    private static final Map<String, Integer> orders = new HashMap<>();
    private static final Map<String, Integer> orderNumbers = new HashMap<>();
    private static int lastOrder;
    private static final String SURNAMES = "王李张刘陈杨赵黄周吴";
    private static final Random random = new Random();

    public static void start() throws IOException {
        StubHttp.serve("m.company.example", TaxiServer::onebox);
        StubHttp.serve("m.vendor.example", TaxiServer::onebox);
    }

    /** The code last texted for key (a phone of a bind, a user id of a login), or null. */
    public static synchronized String smsCode(String key) {
        return codes.get(key);
    }

    private static String text(String key) {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(key, code);
        Outbox.send("taxi server: sms to " + key + ": code " + code, code);
        return code;
    }

    /** https://api.example/taxi/... (the account server hands these paths on). */
    public static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String token = query.get("token");
        String source = query.get("source");
        JSONObject answer = new JSONObject();
        answer.put("errorCode", 0);
        if (token == null || token.isEmpty()) {
            answer.put("errorCode", 1);
            answer.put("errorMsg", "not signed in");
        } else if (path.equals("/taxi/authorization") && "uber".equals(source)) {
            answer.put("redirectUrl", "https://api.example/taxi/uber/authorize?token=" + token
                    + "&phone=" + query.get("phone"));
        } else if (path.equals("/taxi/uber/authorize")) {
            bound.put(token + "/uber", query.get("phone"));
            send(exchange, "text/html", "<html><body>Uber is bound</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.equals("/taxi/authorization")) {
            String phone = query.get("phone");
            if (phone == null || !phone.matches("1\\d{10}")) {
                answer.put("errorCode", 3);
                answer.put("errorMsg", "wrong phone number");
            } else {
                codes.put(token, phone);
                text(phone);
            }
        } else if (path.equals("/taxi/didi/verify")) {
            String phone = codes.get(token);
            if (phone != null && query.get("sms_code") != null && query.get("sms_code").equals(codes.get(phone))) {
                bound.put(token + "/didi", phone);
            } else {
                answer.put("errorCode", 4);
                answer.put("errorMsg", "wrong code");
            }
        } else if (path.equals("/taxi/user/bind")) {
            String phone = bound.get(token + "/" + source);
            answer.put("answer", phone != null);
            answer.put("phone", phone);
        } else if (path.equals("/taxi/unbind")) {
            bound.remove(token + "/" + source);
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        send(exchange, "application/json; charset=utf-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** The DiDi service of onebox: login with the texted code, then orders. */
    private static synchronized void onebox(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject request = body.isEmpty() ? new JSONObject() : JSON.parseObject(body);
        String user = request.getString("user_id");
        if (user == null) {
            user = query(exchange.getRequestURI().getRawQuery()).get("userId");
        }
        JSONObject answer = new JSONObject();
        answer.put("status", "success");
        if (path.endsWith("/didi/login")) {
            String code = request.getString("code");
            if (code == null || !code.equals(codes.get(user))) {
                answer.put("status", "fail");
                answer.put("step", 2);
                answer.put("errmsg", "验证码错误");
            }
        } else if (path.endsWith("/didi/order_create")) {
            orders.put(user, 0);
            orderNumbers.put(user, ++lastOrder);
        } else if (path.endsWith("/didi/order_check")) {
            Integer polls = orders.get(user);
            if (polls == null) {
                answer.put("status", "fail");
                answer.put("step", 9);
                answer.put("errmsg", "没有订单");
            } else if (polls < 1) {
                orders.put(user, polls + 1);
                answer.put("step", 0);
                answer.put("driver_num", 3);
            } else { // the driver who took it, derived from the order (its user and number)
                int driver = (user + "/" + orderNumbers.get(user)).hashCode() & 0x7fffffff;
                answer.put("step", 4);
                answer.put("name", SURNAMES.charAt(driver % SURNAMES.length()) + "师傅");
                answer.put("card", String.format("京A%05d", driver % 100000));
                answer.put("phone", String.format("139%08d", driver % 100000000));
            }
        } else if (path.endsWith("/didi/order_cancel")) {
            orders.remove(user);
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            out.write(answer.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        send(exchange, "application/json", gzipped.toByteArray());
    }

    /** Texts a login code to the user of a DiDi order, as onebox does when the watch asks. */
    public static synchronized String textLoginCode(String userId) {
        return text(userId);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, String type, byte[] out) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }
}
