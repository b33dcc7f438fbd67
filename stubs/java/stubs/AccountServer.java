package stubs;

import com.torsazo.stubs.StubHttp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stands in for the account server (https://api.example/account/, RequestBean.BASE_URL), which
 * can't be had: accounts, sessions, captchas and settings backups are kept in memory, and each
 * answer ({errorCode, errorMsg, result}) is computed from the request. A captcha is "mailed" by
 * printing it and keeping it in the outbox (mailedCaptcha), where the user reads it. It also
 * serves the place search and sync (poi/*), the avatar upload (file/upload, then files/N.jpg) and
 * the city list (http://api.example/api/config/mobile/extra/city_by_pinyin); taxi paths (/taxi/)
 * go to com.torsazo.stubs.TaxiServer.
 */
public class AccountServer {
    private static boolean started;
    private static final Map<String, JSONObject> accounts = new HashMap<>();
    private static final Map<String, String> sessions = new HashMap<>();
    private static final Map<String, String> captchas = new HashMap<>();
    private static final Map<String, String> settings = new HashMap<>();
    private static final Random random = new Random();
    private static int nextId = 10001;
    private static final Map<String, byte[]> files = new HashMap<>();
    /** The places the map search knows: name, and address starting with the city. */
    private static final List<JSONObject> places = new ArrayList<>();
    private static final String[] CITIES = {"Beijing", "Chengdu", "Guangzhou", "Hangzhou",
            "Nanjing", "Shanghai", "Shenzhen", "Suzhou", "Wuhan", "Xi'an"};

    static {
        String[][] known = {{"Beijing", "Zhongguancun"}, {"Beijing", "Beijing South Railway Station"},
                {"Beijing", "Wangjing SOHO"}, {"Shanghai", "Shanghai Railway Station"},
                {"Shanghai", "Lujiazui"}, {"Shenzhen", "Shenzhen North Railway Station"}};
        for (String[] place : known) {
            JSONObject location = new JSONObject();
            location.put("name", place[1]);
            location.put("address", place[0] + ", " + place[1]);
            places.add(location);
        }
    }

    /** The city picker's list: cities by initial, each initial a header before its cities. */
    private static JSONArray cityIndex() {
        JSONArray index = new JSONArray();
        String initial = "";
        for (String city : CITIES) {
            if (!city.startsWith(initial) || initial.isEmpty()) {
                initial = city.substring(0, 1);
                index.add(initial);
            }
            index.add(city);
        }
        return index;
    }

    public static synchronized void start() {
        if (!started) {
            try {
                StubHttp.serve("api.example", AccountServer::handle);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            started = true;
        }
    }

    /** The last captcha mailed to account, or null. */
    public static synchronized String mailedCaptcha(String account) {
        return captchas.get(account);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String fullPath = exchange.getRequestURI().getPath();
        if (fullPath.equals("/api/config/mobile/extra/city_by_pinyin")) {
            JSONObject cities = new JSONObject();
            cities.put("city_list", cityIndex());
            send(exchange, "application/json; charset=utf-8", cities.toJSONString().getBytes(
                    StandardCharsets.UTF_8));
            return;
        }
        if (fullPath.startsWith("/api/devices/")) {
            // the mirror device of an account: none can be bound here, so none is found
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        if (fullPath.startsWith("/taxi/")) {
            com.torsazo.stubs.TaxiServer.handle(exchange);
            return;
        }
        String path = fullPath.substring("/account/".length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        JSONObject answer;
        synchronized (AccountServer.class) {
            if (path.startsWith("files/")) {
                byte[] file = files.get(path);
                send(exchange, "image/jpeg", file == null ? new byte[0] : file);
                return;
            }
            if (path.equals("file/upload")) {
                String name = "files/" + (files.size() + 1) + ".jpg";
                files.put(name, body);
                JSONObject result = new JSONObject();
                result.put("imageUrl", "https://api.example/account/" + name);
                answer = ok(result);
            } else {
                answer = answer(path, query, body.length == 0 ? new JSONObject()
                        : JSON.parseObject(new String(body, StandardCharsets.UTF_8)));
            }
        }
        send(exchange, "application/json; charset=utf-8",
                answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] out) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static JSONObject answer(String path, Map<String, String> query, JSONObject request) {
        switch (path) {
            case "captcha": {
                String account = query.get("account");
                if ("register".equals(query.get("type")) && accounts.containsKey(account)) {
                    return error(314, "This email is already registered");
                }
                String code = String.valueOf(100000 + random.nextInt(900000));
                captchas.put(account, code);
                com.torsazo.stubs.Outbox.send("account server: mail to " + account + ": code " + code, code);
                JSONObject result = new JSONObject();
                result.put("captcha", code);
                return ok(result);
            }
            case "captcha/check":
                return captchaMatches(query.get("account"), query.get("captcha")) ? ok(null)
                        : error(303, "Wrong verification code");
            case "user/register": {
                String name = accountName(request);
                if (!captchaMatches(name, request.getString("captcha"))) {
                    return error(303, "Wrong verification code");
                }
                if (accounts.containsKey(name)) {
                    return error(314, "This email is already registered");
                }
                JSONObject account = new JSONObject();
                account.put("accountId", String.valueOf(nextId++));
                account.put("wwid", "ww" + account.getString("accountId"));
                account.put("email", request.getString("email"));
                account.put("phoneNumber", request.getString("phone"));
                account.put("password", request.getString("password"));
                accounts.put(name, account);
                captchas.remove(name);
                return ok(null);
            }
            case "user/password/reset": {
                String name = accountName(request);
                if (!captchaMatches(name, request.getString("captcha"))) {
                    return error(303, "Wrong verification code");
                }
                if (!accounts.containsKey(name)) {
                    return error(302, "No such account");
                }
                accounts.get(name).put("password", request.getString("password"));
                captchas.remove(name);
                return ok(null);
            }
            case "user/login": {
                JSONObject account = accounts.get(accountName(request));
                if (account == null) {
                    return error(302, "No such account");
                }
                if (!account.getString("password").equals(request.getString("password"))) {
                    return error(303, "Wrong email or password");
                }
                String sessionId = Long.toHexString(random.nextLong());
                sessions.put(sessionId, accountName(account));
                return ok(profile(account, sessionId));
            }
            case "user/password": {
                JSONObject account = accounts.get(request.getString("email"));
                if (account == null) {
                    return error(302, "No such account");
                }
                if (!account.getString("password").equals(request.getString("oldPwd"))) {
                    return error(301, "Wrong password");
                }
                account.put("password", request.getString("newPwd"));
                return ok(null);
            }
            case "setting":
                return setting(query, request);
            case "poi/list": {
                // The places whose name holds the typed text, those of the asked city first.
                String name = request.getString("name");
                String city = request.getString("defaultCity");
                JSONArray found = new JSONArray();
                for (JSONObject place : places) {
                    if (name != null && !name.isEmpty() && place.getString("name").contains(name)
                            && (city == null || place.getString("address").startsWith(city))) {
                        found.add(place);
                    }
                }
                JSONObject answer = ok(null);
                answer.put("locations", found);
                return answer;
            }
            case "poi/sync": {
                // Synced places are the user's; the search finds them from then on.
                JSONArray locations = request.getJSONArray("locations");
                for (int i = 0; locations != null && i < locations.size(); i++) {
                    places.add(locations.getJSONObject(i));
                }
                return ok(null);
            }
            default:
                return sessionRequest(path, request);
        }
    }

    /** Requests of a signed-in account, named by its session. */
    private static JSONObject sessionRequest(String path, JSONObject request) {
        String sessionId = request.getString("sessionId");
        JSONObject account = sessionId == null ? null : accounts.get(sessions.get(sessionId));
        if (account == null) {
            return error(1, "Session expired");
        }
        switch (path) {
            case "user/info":
                return ok(profile(account, sessionId));
            case "user/update":
                for (String key : new String[] {"nickName", "headUrl", "birthday", "height",
                        "weight", "sex", "home", "company", "career", "region"}) {
                    if (request.get(key) != null) {
                        account.put(key, request.get(key));
                    }
                }
                return ok(null);
            case "user/logout":
                sessions.remove(sessionId);
                return ok(null);
            default:
                return error(404, "Unknown request " + path);
        }
    }

    /** GET: the backup of the session's account; POST: stores it. */
    private static JSONObject setting(Map<String, String> query, JSONObject request) {
        String sessionId = query.containsKey("sessionId") ? query.get("sessionId")
                : request.getString("session_id");
        String name = sessions.get(sessionId);
        if (name == null) {
            return error(1, "Session expired");
        }
        if (!query.containsKey("sessionId")) {
            settings.put(name, request.getString("setting"));
            return ok(null);
        }
        JSONObject result = new JSONObject();
        if (settings.containsKey(name)) {
            JSONObject setting = new JSONObject();
            setting.put("setting", settings.get(name));
            result.put("setting", setting);
        }
        return ok(result);
    }

    private static boolean captchaMatches(String account, String captcha) {
        return captcha != null && captcha.equals(captchas.get(account));
    }

    private static String accountName(JSONObject request) {
        String email = request.getString("email");
        return email != null && !email.isEmpty() ? email
                : request.containsKey("phoneNumber") ? request.getString("phoneNumber")
                : request.getString("phone");
    }

    private static JSONObject profile(JSONObject account, String sessionId) {
        JSONObject result = new JSONObject(new HashMap<>(account));
        result.remove("password");
        result.put("sessionId", sessionId);
        return result;
    }

    private static JSONObject ok(JSONObject result) {
        JSONObject answer = error(0, "");
        answer.put("result", result);
        return answer;
    }

    private static JSONObject error(int code, String message) {
        JSONObject answer = new JSONObject();
        answer.put("errorCode", code);
        answer.put("errorMsg", message);
        return answer;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    out.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return out;
    }
}
