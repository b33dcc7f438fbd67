/*
 * Handles each websocket that StubHttp hands over for the three speech hosts: session answers the
 * upgrade handshake, records a Session and joins continuation frames into whole messages for
 * onMessage. Binary messages count as audio, and text messages are JSON signals. Every reply is
 * written by send as a single final frame. The time host is served by plain HTTP, giving the
 * current clock in milliseconds as a string.
 */
package com.torsazo.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Stands in for the speech servers, which can't be had: the recognition websockets
 * (ws://m.vendor.example/websocket/asr|semantic|onebox, and the global and dev hosts, that
 * AbstractRecognizer opens through WebSocketConnection) and the time service
 * (http://query-guide.vendor.example/get_time_info, ServiceTimeSync). A session answers in the
 * protocol the recognizers read: server_ready to the start signal, a partial_result per audio
 * frame, and on the end signal speech_end, then (but for asr and dictation, or when nothing was
 * heard) the gzipped result between onebox_header and result_end. Recognition itself is what it
 * can't do: the text it "hears" is the count of the frames and bytes of audio it got (none: an
 * empty transcript). Each session is kept in SESSIONS.
 */
public class SpeechServer {
    public static final List<Session> SESSIONS = Collections.synchronizedList(new ArrayList<>());
    private static boolean started;

    /** One recognition as the server saw it: its websocket path, its audio and its signals. */
    public static class Session {
        public final String path;
        public final List<String> signals = Collections.synchronizedList(new ArrayList<>());
        public volatile int frames;
        public volatile int bytes;
        public volatile boolean closed;

        Session(String path) {
            this.path = path;
        }

        /** What was "heard": nothing without audio. */
        String heard() {
            return frames == 0 ? "" : "heard " + frames + " frames, " + bytes + " bytes";
        }
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            for (String host : new String[] {"m.vendor.example", "s.globalhost.example", "dev.devhost.example"}) {
                StubHttp.upgrade(host, SpeechServer::session);
            }
            StubHttp.serve("query-guide.vendor.example", exchange -> {
                byte[] body = ("{\"server_time\":\"" + System.currentTimeMillis() + "\"}")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            });
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        started = true;
    }

    private static void session(Socket socket, String head) throws IOException {
        Matcher key = Pattern.compile("(?im)^sec-websocket-key:\\s*(\\S+)").matcher(head);
        Matcher path = Pattern.compile("^GET (/websocket/\\w+)").matcher(head);
        OutputStream out = socket.getOutputStream();
        if (!key.find() || !path.find()) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            socket.close();
            return;
        }
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept(key.group(1)) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        Session session = new Session(path.group(1));
        SESSIONS.add(session);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int type = 0;
        try {
            while (true) {
                int first = in.readUnsignedByte();
                int second = in.readUnsignedByte();
                long length = second & 0x7f;
                if (length == 126) {
                    length = in.readUnsignedShort();
                } else if (length == 127) {
                    length = in.readLong();
                }
                byte[] mask = new byte[4];
                if ((second & 0x80) != 0) {
                    in.readFully(mask);
                }
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                int opcode = first & 0x0f;
                if (opcode == 8) {
                    send(out, 8, payload);
                    break;
                } else if (opcode == 9) {
                    send(out, 10, payload);
                    continue;
                } else if (opcode == 10) {
                    continue;
                }
                if (opcode != 0) {
                    type = opcode;
                }
                message.write(payload);
                if ((first & 0x80) != 0) {
                    onMessage(session, out, type, message.toByteArray());
                    message.reset();
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            session.closed = true;
            socket.close();
        }
    }

    private static void onMessage(Session session, OutputStream out, int type, byte[] data) throws IOException {
        if (type == 2) {
            session.frames++;
            session.bytes += data.length;
            sendJson(out, "partial_result", "fixed_content", session.heard());
            return;
        }
        JSONObject request = JSON.parseObject(new String(data, StandardCharsets.UTF_8));
        String signal = request.getString("signal");
        session.signals.add(signal);
        if ("start".equals(signal)) {
            sendJson(out, "server_ready", null, null);
        } else if ("end".equals(signal)) {
            sendJson(out, "speech_end", "content", session.heard());
            if (session.path.endsWith("/asr") || session.frames == 0) {
                return;
            }
            JSONObject header = new JSONObject();
            header.put("Content-Encoding", "gzip");
            sendJson(out, "onebox_header", "content", header);
            send(out, 2, gzip(result(session)));
            sendJson(out, "result_end", null, null);
        }
    }

    /** The answer of a query whose text is what was heard. */
    private static byte[] result(Session session) {
        JSONObject params = new JSONObject();
        params.put("content", session.heard());
        JSONObject item = new JSONObject();
        item.put("type", "text");
        item.put("params", params);
        JSONObject content = new JSONObject();
        content.put("query", session.heard());
        content.put("task", "public.qa");
        content.put("data", new JSONArray().fluentAdd(item));
        JSONObject answer = new JSONObject();
        answer.put("status", "success");
        answer.put("content", content);
        return answer.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    private static void sendJson(OutputStream out, String type, String key, Object value) throws IOException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        if (key != null) {
            json.put(key, value);
        }
        send(out, 1, json.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** One unmasked frame, as a server sends it. */
    private static synchronized void send(OutputStream out, int opcode, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(payload.length);
        } else if (payload.length < 65536) {
            frame.write(126);
            frame.write(payload.length >> 8);
            frame.write(payload.length);
        } else {
            frame.write(127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                frame.write((int) ((long) payload.length >> shift));
            }
        }
        frame.write(payload);
        out.write(frame.toByteArray());
        out.flush();
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(bytes)) {
            zip.write(data);
        }
        return bytes.toByteArray();
    }

    private static String accept(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(
                    (key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
