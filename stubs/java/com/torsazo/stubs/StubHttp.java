package com.torsazo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the internet between the app and its servers (the .example hosts that
 * build/hosts points at this machine): one HTTP listener on port 80 and one HTTPS listener on
 * port 443 (certificate target/stub-tls/server.p12, beside the JVM's trust store), shared by the
 * server stand-ins; each request goes to the stand-in of its Host header, an unknown host gets 404.
 * On port 80 a websocket upgrade to a host that takes them (the speech servers) goes to that
 * host's stand-in as a plain socket; the other connections pass on to the HTTP listener.
 */
public final class StubHttp {
    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();
    private static final Map<String, Upgrade> UPGRADES = new ConcurrentHashMap<>();
    private static boolean started;

    /** A websocket stand-in: takes the connection of an upgrade request, whose head was read. */
    public interface Upgrade {
        void accept(Socket socket, String head) throws IOException;
    }

    /** Hands host's websocket upgrades on port 80 to handler from now on. */
    public static void upgrade(String host, Upgrade handler) throws IOException {
        UPGRADES.put(host, handler);
        serve(host, HOSTS.getOrDefault(host, exchange -> exchange.sendResponseHeaders(404, -1)));
    }

    private StubHttp() {
    }

    /** Serves host on both ports from now on; the listeners start with the first host. */
    public static synchronized void serve(String host, HttpHandler handler) throws IOException {
        HOSTS.put(host, handler);
        if (started) {
            return;
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        ServerSocket front = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", StubHttp::route);
            server.setExecutor(Executors.newCachedThreadPool(StubHttp::daemon));
            server.start();
        }
        daemon(() -> {
            while (true) {
                try {
                    Socket client = front.accept();
                    daemon(() -> forward(client, http.getAddress().getPort())).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        started = true;
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "stub-http");
        thread.setDaemon(true);
        return thread;
    }

    /** One connection on port 80: its first request's head picks the websocket stand-in or the HTTP listener. */
    private static void forward(Socket client, int port) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int last = 0, b; last != 0x0d0a0d0a && (b = in.read()) >= 0; last = last << 8 | b) {
                head.write(b);
            }
            String text = head.toString(StandardCharsets.ISO_8859_1);
            Matcher host = Pattern.compile("(?im)^host:\\s*([^:\\s]+)").matcher(text);
            Upgrade upgrade = host.find() && text.toLowerCase(Locale.ROOT).contains("\nupgrade: websocket")
                    ? UPGRADES.get(host.group(1)) : null;
            if (upgrade != null) {
                upgrade.accept(client, text);
                return;
            }
            Socket server = new Socket("127.0.0.1", port);
            server.getOutputStream().write(head.toByteArray());
            daemon(() -> pipe(server, client, true)).start();
            pipe(client, server, false);
        } catch (IOException e) {
            close(client);
        }
    }

    /** Copies from's input to to's output; the server's end closes both, the client's end half-closes. */
    private static void pipe(Socket from, Socket to, boolean closeBoth) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            closeBoth = true;
        }
        if (closeBoth) {
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void route(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                .replaceFirst(":\\d+$", "");
        HttpHandler handler = HOSTS.get(host);
        try {
            if (handler == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                handler.handle(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    private static SSLContext sslContext() throws IOException {
        File store = new File(new File(System.getProperty("javax.net.ssl.trustStore",
                "target/stub-tls/truststore.p12")).getParentFile(), "server.p12");
        try (InputStream in = new FileInputStream(store)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "changeit".toCharArray());
            KeyManagerFactory factory =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, "changeit".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
