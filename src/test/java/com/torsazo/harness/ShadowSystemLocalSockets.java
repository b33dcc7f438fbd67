package com.torsazo.harness;

import android.net.Credentials;
import android.net.LocalSocketAddress;
import android.os.Process;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;
import java.net.StandardProtocolFamily;
import java.net.URLEncoder;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The system's local sockets (LocalServerSocket, LocalSocket: their LocalSocketImpl) on the
 * host's Unix domain sockets: a name in Android's abstract namespace is a socket file under a
 * folder of this JVM, and the kernel's peer credentials are those of the process that connected:
 * this app's for its own LocalSocket, another process's as connect(name, credentials) gives them
 * (adbd's, for the start command's adb step).
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowSystemLocalSockets {
    private static final Path ABSTRACT;
    private static final AtomicInteger clients = new AtomicInteger();
    /** Who connected, by the address that the connecting socket was bound to. */
    private static final Map<SocketAddress, Credentials> peers = new ConcurrentHashMap<>();

    static {
        try {
            ABSTRACT = Files.createTempDirectory("abstract-sockets");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private ServerSocketChannel server;
    private SocketChannel channel;
    /** A server's socket file. */
    private Path file;

    @Implementation
    protected void create(int type) {
    }

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path(address)));
        file = path(address);
    }

    @Implementation
    protected void listen(int backlog) {
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object accepted) throws IOException {
        ((ShadowSystemLocalSockets) Shadow.extract(accepted)).channel = server.accept();
    }

    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        channel = connect(path(address), new Credentials(Process.myPid(), Process.myUid(), Process.myUid()));
    }

    /** Another process (credentials) connects to the local socket of this abstract name. */
    public static SocketChannel connect(String name, Credentials credentials) throws IOException {
        return connect(path(new LocalSocketAddress(name)), credentials);
    }

    private static SocketChannel connect(Path path, Credentials credentials) throws IOException {
        SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        Path own = ABSTRACT.resolve("client-" + clients.incrementAndGet());
        channel.bind(UnixDomainSocketAddress.of(own));
        peers.put(channel.getLocalAddress(), credentials);
        try {
            channel.connect(UnixDomainSocketAddress.of(path));
        } catch (IOException refused) {
            channel.close();
            throw refused;
        } finally {
            Files.delete(own); // the peer still sees the address it was bound to
        }
        return channel;
    }

    private static Path path(LocalSocketAddress address) {
        return address.getNamespace() == LocalSocketAddress.Namespace.FILESYSTEM ? Paths.get(address.getName())
                : ABSTRACT.resolve(URLEncoder.encode(address.getName(), StandardCharsets.UTF_8));
    }

    @Implementation
    protected Credentials getPeerCredentials() throws IOException {
        return peers.get(channel.getRemoteAddress());
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : channel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }
        };
    }

    /** Closes the socket; its file goes with it, as an abstract name does. */
    @Implementation
    protected void close() throws IOException {
        if (server != null) {
            server.close();
        }
        if (channel != null) {
            channel.close();
        }
        if (file != null) {
            Files.deleteIfExists(file);
        }
    }
}
