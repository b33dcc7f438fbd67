package com.torsazo.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stands in for the log servers:
 * - https://analytics-transfer.example/log (TorsazoDispatchStrategy): a gzip batch of
 *   newline-separated JSON events; each event is kept, decoded. A batch that is not gzip or has a
 *   line that is not JSON gets 400 and nothing of it is kept.
 * - heartbeat.example/query (LogUploader, FeedbackManager): type=watch, the watch's log text, kept
 *   with the query; type=file with filename, a file, kept by name (a .zip as its entries).
 * Everything is kept in memory for the run, and what the log server receives is printed.
 */
public final class LogServer {
    public static final List<JSONObject> EVENTS = new CopyOnWriteArrayList<>();
    public static final List<Map<String, String>> WATCH_LOGS = new CopyOnWriteArrayList<>();
    public static final Map<String, Map<String, byte[]>> FILES = new LinkedHashMap<>();

    private LogServer() {
    }

    public static void start() throws IOException {
        StubHttp.serve("analytics-transfer.example", LogServer::analytics);
        StubHttp.serve("heartbeat.example", LogServer::heartbeat);
    }

    /**
     * The batch is only parsed and kept. No event field is checked, and a good batch gets 200 with
     * no body.
     */
    private static void analytics(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())
                || !"/log".equals(exchange.getRequestURI().getPath())) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        List<JSONObject> batch = new ArrayList<>();
        try {
            String text = new String(read(new GZIPInputStream(exchange.getRequestBody())),
                    StandardCharsets.UTF_8);
            for (String line : text.split("\n")) {
                if (!line.isEmpty()) {
                    batch.add(new JSONObject(line));
                }
            }
        } catch (IOException | JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        EVENTS.addAll(batch);
        exchange.sendResponseHeaders(200, -1);
    }

    private static void heartbeat(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = read(exchange.getRequestBody());
        if (!"POST".equals(exchange.getRequestMethod())
                || !"/query".equals(exchange.getRequestURI().getPath())) {
            exchange.sendResponseHeaders(404, -1);
        } else if ("watch".equals(query.get("type"))) {
            query.put("body", new String(body, StandardCharsets.UTF_8));
            WATCH_LOGS.add(query);
            String shown = query.toString(); // a long log by its beginning
            System.out.println("log server received: watch log " + shown.substring(0, Math.min(shown.length(), 300)));
            exchange.sendResponseHeaders(200, -1);
        } else if ("file".equals(query.get("type")) && query.get("filename") != null) {
            String name = query.get("filename");
            Map<String, byte[]> entries = new LinkedHashMap<>();
            // A file named .zip is unpacked, and any other file is kept whole. A later upload with
            // the same filename replaces the earlier entries.
            if (name.endsWith(".zip")) {
                try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
                    for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                        entries.put(entry.getName(), read(zip));
                    }
                }
            } else {
                entries.put(name, body);
            }
            synchronized (FILES) {
                FILES.put(name, entries);
            }
            System.out.println("log server received: file " + name + " " + entries.keySet());
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(400, -1);
        }
    }

    /**
     * Only values are URL-decoded. Keys stay as sent, so an encoded key such as type will not
     * match.
     */
    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
