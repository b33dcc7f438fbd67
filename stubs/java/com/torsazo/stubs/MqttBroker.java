package com.torsazo.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the cloud message broker (tcp://mqtt-proxy.example:14000, MQTT 3.1.1): accepts
 * every client with the credentials it gives, keeps each client's subscriptions (exact topic
 * names) and hands each PUBLISH to the clients subscribed to its topic, at QoS 0 or 1. The push
 * server's side publishes through {@link #publish}. Will messages and retained messages are not
 * kept.
 */
public final class MqttBroker {
    public static final int PORT = 14000;
    private static ServerSocket server;
    private static final Map<Client, Set<String>> subscriptions = new ConcurrentHashMap<>();
    /** Every topic published to, with its payloads, in order (what the cloud received). */
    public static final List<Map.Entry<String, byte[]>> published = new CopyOnWriteArrayList<>();

    private MqttBroker() {
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    new Client(server.accept()).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "MqttBroker");
        accept.setDaemon(true);
        accept.start();
    }

    /** Whether a client with this id is subscribed to topic. */
    public static boolean isSubscribed(String clientId, String topic) {
        for (Map.Entry<Client, Set<String>> entry : subscriptions.entrySet()) {
            if (clientId.equals(entry.getKey().clientId) && entry.getValue().contains(topic)) {
                return true;
            }
        }
        return false;
    }

    /** Publishes payload to topic, as a client of the broker does; the number of receivers. */
    public static int publish(String topic, byte[] payload) throws IOException {
        published.add(Map.entry(topic, payload));
        int receivers = 0;
        for (Map.Entry<Client, Set<String>> entry : subscriptions.entrySet()) {
            if (entry.getValue().contains(topic)) {
                entry.getKey().send(topic, payload);
                receivers++;
            }
        }
        return receivers;
    }

    private static final class Client extends Thread {
        private final Socket socket;
        private final OutputStream out;
        private String clientId;
        private int nextId = 1;

        Client(Socket socket) throws IOException {
            super("MqttBroker-client");
            setDaemon(true);
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    int header = in.readUnsignedByte();
                    int length = 0;
                    for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) {
                        b = in.readUnsignedByte();
                        length |= (b & 0x7f) << shift;
                    }
                    byte[] body = new byte[length];
                    in.readFully(body);
                    if (!handle(header >> 4, header & 0x0f, body)) {
                        break;
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                subscriptions.remove(this);
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        private boolean handle(int type, int flags, byte[] body) throws IOException {
            switch (type) {
                case 1: // CONNECT: protocol name, level, flags, keep-alive, then the client id
                    int at = 2 + (((body[0] & 0xff) << 8) | (body[1] & 0xff)) + 4;
                    clientId = string(body, at);
                    for (Client other : subscriptions.keySet()) {
                        if (clientId.equals(other.clientId)) { // a new session takes the id over
                            subscriptions.remove(other);
                            other.socket.close();
                        }
                    }
                    subscriptions.put(this, ConcurrentHashMap.newKeySet());
                    write(0x20, new byte[]{0, 0});
                    return true;
                case 3: { // PUBLISH
                    String topic = string(body, 0);
                    int payloadAt = 2 + topic.getBytes(StandardCharsets.UTF_8).length;
                    int qos = (flags >> 1) & 3;
                    if (qos > 0) {
                        write(0x40, new byte[]{body[payloadAt], body[payloadAt + 1]});
                        payloadAt += 2;
                    }
                    byte[] payload = new byte[body.length - payloadAt];
                    System.arraycopy(body, payloadAt, payload, 0, payload.length);
                    publish(topic, payload);
                    return true;
                }
                case 8: { // SUBSCRIBE: packet id, then (topic, qos) pairs
                    ByteArrayOutputStream ack = new ByteArrayOutputStream();
                    ack.write(body, 0, 2);
                    for (int i = 2; i < body.length; ) {
                        String topic = string(body, i);
                        i += 2 + topic.getBytes(StandardCharsets.UTF_8).length;
                        subscriptions.get(this).add(topic);
                        ack.write(Math.min(body[i++], 1));
                    }
                    write(0x90, ack.toByteArray());
                    return true;
                }
                case 10: { // UNSUBSCRIBE
                    for (int i = 2; i < body.length; ) {
                        String topic = string(body, i);
                        i += 2 + topic.getBytes(StandardCharsets.UTF_8).length;
                        subscriptions.get(this).remove(topic);
                    }
                    write(0xb0, new byte[]{body[0], body[1]});
                    return true;
                }
                case 12: // PINGREQ
                    write(0xd0, new byte[0]);
                    return true;
                case 14: // DISCONNECT
                    return false;
                default: // PUBACK and the rest: nothing to answer
                    return true;
            }
        }

        /** Delivers a message at QoS 1. */
        void send(String topic, byte[] payload) throws IOException {
            byte[] name = topic.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(name.length >> 8);
            body.write(name.length);
            body.write(name);
            int id;
            synchronized (this) {
                id = nextId++ & 0xffff;
                if (id == 0) {
                    id = nextId++;
                }
            }
            body.write(id >> 8);
            body.write(id);
            body.write(payload);
            write(0x32, body.toByteArray());
        }

        private synchronized void write(int header, byte[] body) throws IOException {
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            packet.write(header);
            int length = body.length;
            do {
                int b = length & 0x7f;
                length >>= 7;
                packet.write(length > 0 ? b | 0x80 : b);
            } while (length > 0);
            packet.write(body);
            out.write(packet.toByteArray());
            out.flush();
        }

        private static String string(byte[] data, int at) {
            int length = ((data[at] & 0xff) << 8) | (data[at + 1] & 0xff);
            return new String(data, at + 2, length, StandardCharsets.UTF_8);
        }
    }
}
