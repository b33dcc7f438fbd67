package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the HTTPS port (443) of the servers named in build/hosts: all of them are this
 * machine, so the server stand-ins share one HttpsServer, each under its own path. It presents
 * target/stub-tls/server.p12, whose certificate names every host.
 */
public class StubHttps {
    private static HttpsServer server;

    public static synchronized HttpsServer get() {
        if (server == null) {
            try {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                char[] password = "changeit".toCharArray();
                try (InputStream in = new FileInputStream("target/stub-tls/server.p12")) {
                    keys.load(in, password);
                }
                KeyManagerFactory factory = KeyManagerFactory.getInstance(
                        KeyManagerFactory.getDefaultAlgorithm());
                factory.init(keys, password);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(factory.getKeyManagers(), null, null);
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
                server.setHttpsConfigurator(new HttpsConfigurator(tls));
                server.start();
            } catch (Exception e) {
                throw new IllegalStateException("stub https server", e);
            }
        }
        return server;
    }
}
