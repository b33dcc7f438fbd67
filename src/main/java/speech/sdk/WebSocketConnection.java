/*
 * Manages one OkHttp WebSocket to a speech service and tracks its life cycle in a State value
 * guarded by a lock object it shares with the inner SocketListener. connect builds a client that
 * resolves hosts through DnsCache and enqueues the call. The SocketListener callbacks set the
 * state to ACTIVE on open, message or pong and to DISCONNECTED on close or failure, and the send
 * methods require ACTIVE. Activity reschedules a periodic idle check on the supplied scheduler
 * that demotes ACTIVE to IDLE and, in test mode, pings idle sockets. State changes go to the
 * WebSocketStateListener; errors and incoming data go to the RecognizerListener2.
 */
package speech.sdk;

import android.util.Log;

import com.squareup.okhttp.Dns;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketCall;
import com.squareup.okhttp.ws.WebSocketListener;

import okio.Buffer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class WebSocketConnection {

    /**
     * Minimum gap in ms between reschedules of the idle timer; activity within 1000 ms of the last
     * reschedule keeps the running timer.
     */
    private static int IDLE_TIMEOUT_MS = 1000;
    private volatile State state = State.DISCONNECTED;
    private final Object lock = new Object();
    private RecognizerListener2 listener = null;
    private WebSocketStateListener stateListener = null;
    /**
     * Passed to the call on each connect, and the outer class sends through it.
     */
    SocketListener socketListener = new SocketListener();
    /**
     * Time of the last idle-timer reschedule; zero means no activity yet, which setState uses to
     * decide whether a disconnected connection may change state again.
     */
    private long lastActivityTime = 0;
    private WebSocketCall wsCall;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> idleCheckFuture;
    private long idleCheckIntervalMs = 0;
    /**
     * Creation time in ms, used as the id and as the basis of equals and hashCode; two connections
     * created in the same millisecond compare equal.
     */
    public long createdAt = System.currentTimeMillis();
    private String url;
    private int audioMode;

    WebSocketConnection(ScheduledExecutorService scheduler, long idleCheckIntervalMs) {
        this.scheduler = scheduler;
        this.idleCheckIntervalMs = idleCheckIntervalMs;
    }

    public void setListener(RecognizerListener2 listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }

    /**
     * The url and state listener are stored before any state change, because setState immediately
     * reports to that listener.
     */
    public void connect(String url, WebSocketStateListener stateListener) {
        synchronized (lock) {
            DebugLogger.info("[SpeechSDK]WebSocketConnection", "[START] " + url);
            this.url = url;
            this.stateListener = stateListener;

            if (state == State.DISCONNECTED) {
                // Only a DISCONNECTED connection moves to CONNECTING; a call made in any other
                // state still replaces wsCall with a new one.
                setState(State.CONNECTING);
            }
            OkHttpClient client = new OkHttpClient();
            client.setDns(new Dns() {
                @Override
                public List<InetAddress> lookup(String host) throws UnknownHostException {
                    return DnsCache.getInstance().lookup(host);
                }
            });
            Request request = new Request.Builder().url(url).build();
            client.setConnectTimeout(NetworkConfig.shortTimeoutMs, TimeUnit.MILLISECONDS);
            client.setReadTimeout(NetworkConfig.readTimeoutMs, TimeUnit.MILLISECONDS);

            wsCall = WebSocketCall.create(client, request);
            // enqueue returns at once; the SocketListener callbacks arrive later on OkHttp threads
            // and take the same lock.
            wsCall.enqueue(socketListener);
        }
    }

    /**
     * A pending connect is cancelled and becomes DISCONNECTED at once. An open socket is asked to
     * close and is marked DISCONNECTING, and onClose later sets DISCONNECTED.
     */
    public void disconnect() {
        synchronized (lock) {
            if (state == State.CONNECTING) {
                wsCall.cancel();
                DebugLogger.info("[SpeechSDK]WebSocketConnection", "WebSocketConnection: " + getId() + " cancel");
                setState(State.DISCONNECTED);
            } else if (state == State.DISCONNECTED || state == State.DISCONNECTING) {
                DebugLogger.warn("[SpeechSDK]WebSocketConnection", "Socket" + getId() + " already closed!");
            } else {
                socketListener.close();
                setState(State.DISCONNECTING);
                DebugLogger.info("[SpeechSDK]WebSocketConnection", "WebSocketConnection: " + getId() + " closing");
            }
        }
    }

    void ping() {
        synchronized (lock) {
            // PINGING is set before sending, so the next onPong restores ACTIVE; a send call made
            // meanwhile is refused because the state is not ACTIVE.
            setState(State.PINGING);
            socketListener.sendPing();
        }
    }

    /**
     * The listener is called with the lock held, so its onError runs while other threads wait on
     * connection calls.
     */
    private void onError(int errorCode) {
        DebugLogger.error("[SpeechSDK]WebSocketConnection", "on errorCode: " + errorCode + " " + getId());
        synchronized (lock) {
            if (listener != null) {
                listener.onError(errorCode);
            }
        }
    }

    public void sendAudio(byte[] data) {
        synchronized (lock) {
            if (Log.isLoggable("SpeechSDK", Log.VERBOSE)) {
                DebugLogger.verbose("[SpeechSDK]WebSocketConnection", "SendAudio " + data.length + this);
            }

            // IDLE and PINGING are refused too: audio can only go out after incoming traffic or a
            // pong has restored ACTIVE. The refusal is reported to the listener as error code 1.
            if (state != State.ACTIVE) {
                DebugLogger.error("[SpeechSDK]WebSocketConnection", "Cannot send data while state is " + state);
                onError(1);

                return;
            }
            // The caller's array is copied so later changes to it cannot alter the bytes dumped
            // and sent.
            byte[] copiedData = Arrays.copyOf(data, data.length);
            AudioUtils.dumpAudio(copiedData, "webSocket", true, audioMode, false);
            socketListener.sendBytes(copiedData);
            scheduleIdleCheck();
        }
    }

    public void sendText(String text) {
        synchronized (lock) {
            if (Log.isLoggable("SpeechSDK", Log.VERBOSE)) {
                DebugLogger.info("[SpeechSDK]WebSocketConnection", "sendText " + text.length() + this);
            }

            if (state != State.ACTIVE) {
                DebugLogger.error("[SpeechSDK]WebSocketConnection", "Cannot send text while state is " + state);
                onError(1);
                return;
            }

            socketListener.sendText(text);
            scheduleIdleCheck();
        }
    }

    private void onStateChanged(State oldState, State newState) {
        // stateListener is set by connect, so no state change may happen before connect; it is
        // always called with the lock held.
        stateListener.onStateChanged(this, oldState, newState);
    }

    /**
     * Always called with the lock held. Example: last reschedule at 10000 ms and now 10400 ms
     * gives 400 < 1000, so the timer is left alone. Otherwise the old timer is cancelled and a new
     * fixed-rate check starts one idleCheckIntervalMs from now. The first call always schedules
     * because lastActivityTime starts at zero.
     */
    private void scheduleIdleCheck() {
        if (System.currentTimeMillis() - lastActivityTime < IDLE_TIMEOUT_MS) {
            return;
        }
        DebugLogger.info("[SpeechSDK]WebSocketConnection", "Reschedule idle checking");

        if (idleCheckFuture != null) {
            idleCheckFuture.cancel(false);
        }
        lastActivityTime = System.currentTimeMillis();

        idleCheckFuture = scheduler.scheduleAtFixedRate(
                new Runnable() {
                    @Override
                    public void run() {
                        // after timeout, set connection IDLE
                        synchronized (lock) {
                            DebugLogger.info("[SpeechSDK]WebSocketConnection",
                                    "Checking WebSocketConnection: " + getId() + "'s state " + state);
                            // The check cancels its own timer once the connection is closing or
                            // closed.
                            if (state == State.DISCONNECTED || state == State.DISCONNECTING) {
                                idleCheckFuture.cancel(false);
                                return;
                            }

                            DebugLogger.info("[SpeechSDK]WebSocketConnection", "Set socket to IDLE: " + getId());
                            // Only ACTIVE is demoted; CONNECTING and PINGING are left unchanged.
                            if (state == State.ACTIVE) {
                                DebugLogger.info("[SpeechSDK]WebSocketConnection", "Set socket to IDLE: " + getId());
                                setState(State.IDLE);
                            }

                            if (NetworkConfig.testMode) {
                                // isIdle takes the same lock again, which Java monitors allow on
                                // the same thread.
                                if (isIdle()) {
                                    ping();
                                }
                            }
                        }
                    }
                },
                idleCheckIntervalMs,
                idleCheckIntervalMs,
                TimeUnit.MILLISECONDS);
    }

    public String getUrl() {
        return url;
    }

    public boolean isActive() {
        synchronized (lock) {
            return state == State.ACTIVE;
        }
    }

    public boolean isIdle() {
        synchronized (lock) {
            return state == State.IDLE;
        }
    }

    public boolean isDisconnected() {
        synchronized (lock) {
            return state == State.DISCONNECTED;
        }
    }

    public boolean isDisconnecting() {
        synchronized (lock) {
            return state == State.DISCONNECTING;
        }
    }

    public boolean isConnecting() {
        synchronized (lock) {
            return state == State.CONNECTING;
        }
    }

    public long getId() {
        return createdAt;
    }

    private void setState(State nextState) {
        synchronized (lock) {
            // Setting the current state again is a no-op and sends no callback.
            if (nextState == state) {
                return;
            }

            // Example: connect then onFailure before any open leaves lastActivityTime at 0, so a
            // later connect may still move DISCONNECTED to CONNECTING. After onOpen has set
            // lastActivityTime, a closed connection stays closed and a new object is needed.
            if (state == State.DISCONNECTED && lastActivityTime != 0) {
                // once disconnected after any activity, the state no longer changes
                return;
            }

            State oldState = state;
            state = nextState;
            onStateChanged(oldState, state);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }

        WebSocketConnection other = (WebSocketConnection) o;
        return other.createdAt == this.createdAt;
    }

    @Override
    public int hashCode() {
        // Truncating the ms value to int still agrees with equals, since equal createdAt values
        // give equal hashes.
        return (int) createdAt;
    }

    enum State {
        DISCONNECTED,
        DISCONNECTING,
        IDLE,
        ACTIVE,
        CONNECTING,
        PINGING,
        OTHER
    }

    /**
     * socket stays null until onOpen; every method here runs under the outer lock.
     */
    class SocketListener implements WebSocketListener {
        private WebSocket socket;

        public void close() {
            synchronized (lock) {
                DebugLogger.info("[SpeechSDK]WebSocketConnection", "WebSocketConnection closing");
                if (socket != null) {
                    try {
                        // 1000 is the normal-closure code; if socket is still null, nothing is
                        // closed.
                        socket.close(1000, "");
                    } catch (Exception e) {
                        DebugLogger.debug("[SpeechSDK]WebSocketConnection", "Error when closing websocket", e);

                        // When close throws, the state is set to DISCONNECTED directly instead of
                        // waiting for onClose.
                        WebSocketConnection.this.setState(State.DISCONNECTED);
                    }
                }
            }
        }

        private void sendPing() {
            synchronized (lock) {
                DebugLogger.info("[SpeechSDK]WebSocketConnection", "send ping");
                try {
                    socket.sendPing(null);
                } catch (Exception e) {
                    DebugLogger.debug("[SpeechSDK]WebSocketConnection", "Ping failed, closing socket", e);
                    // On failure the state is set first, so a listener checking state from onError
                    // already sees DISCONNECTED, then the socket is closed.
                    setState(State.DISCONNECTED);
                    WebSocketConnection.this.onError(1);
                    this.close();
                    // With no opened socket, the pending connect call is cancelled instead.
                    if (socket == null) {
                        wsCall.cancel();
                    }
                }
            }
        }

        private void sendText(String text) {
            synchronized (lock) {
                try {
                    DebugLogger.debug("[SpeechSDK]WebSocketConnection", "send " + text);
                    socket.sendMessage(RequestBody.create(WebSocket.TEXT, text));
                } catch (Exception e) {
                    DebugLogger.debug("[SpeechSDK]WebSocketConnection", "Failed to send text", e);
                    // Same order as the ping failure: set DISCONNECTED, report error code 1, then
                    // close.
                    setState(State.DISCONNECTED);
                    WebSocketConnection.this.onError(1);
                    this.close();
                }
            }
        }

        private void sendBytes(byte[] data) {
            synchronized (lock) {
                try {
                    socket.sendMessage(RequestBody.create(WebSocket.BINARY, data));
                } catch (Exception e) {
                    DebugLogger.debug("[SpeechSDK]WebSocketConnection", "Failed to send bytes", e);
                    // A failed binary send is handled like a failed text send.
                    setState(State.DISCONNECTED);
                    WebSocketConnection.this.onError(1);
                    this.close();
                }
            }
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (lock) {
                DebugLogger.info("[SpeechSDK]WebSocketConnection", "onOpen");
                // Get WebSocket for sending.
                this.socket = webSocket;

                setState(State.ACTIVE);
                scheduleIdleCheck();
            }
        }

        @Override
        public void onMessage(ResponseBody message) throws IOException {
            DebugLogger.info("[SpeechSDK]WebSocketConnection", "onMessage " + message + " " + getId());

            synchronized (lock) {
                // Any incoming message counts as activity and restores ACTIVE, even from IDLE or
                // PINGING.
                setState(State.ACTIVE);
                scheduleIdleCheck();

                // Without a listener, the body is closed and the message dropped.
                if (listener == null) {
                    message.close();
                    return;
                }

                // Content types are compared by identity against the MediaType constants. Binary
                // bodies are read whole into a Buffer; text bodies are decoded with the platform
                // default charset.
                if (message.contentType() == WebSocket.BINARY) {
                    Buffer buffer = new Buffer();
                    message.source().readAll(buffer);
                    listener.onData(buffer);
                    message.close();
                } else if (message.contentType() == WebSocket.TEXT) {
                    String jsonNblst = new String(message.bytes());
                    DebugLogger.info("[SpeechSDK]WebSocketConnection", "onMessage " + jsonNblst + " "
                            + WebSocketConnection.this.getId());
                    listener.onMessage(jsonNblst);
                }
            }
        }

        @Override
        public void onPong(Buffer payload) {
            DebugLogger.info("[SpeechSDK]WebSocketConnection", "onPong" + socket + " " + getId());
            synchronized (lock) {
                // A pong returns the connection to ACTIVE and restarts the idle timer.
                setState(State.ACTIVE);
                scheduleIdleCheck();
            }
        }

        @Override
        public void onClose(int code, String reason) {
            DebugLogger.info("[SpeechSDK]WebSocketConnection", "onClose code " + code + " reason " + reason);
            synchronized (lock) {
                // WebSocket close
                setState(State.DISCONNECTED);
            }
            // Only code 1000, normal closure, stays silent; any other code reports error 1 after
            // the state is already DISCONNECTED.
            if (1000 == code) {
                DebugLogger.info("[SpeechSDK]WebSocketConnection", "abs websocket Code 1000 And Normal Close");
            } else {
                DebugLogger.info("[SpeechSDK]WebSocketConnection", "close socket: [code: " + code + "] [reason: " + reason + "]");
                onError(1);
            }
        }

        @Override
        public void onFailure(IOException e, Response response) {
            DebugLogger.debug("[SpeechSDK]WebSocketConnection", "onFailure ", e);

            synchronized (lock) {
                // WebSocket fail
                State before = state;
                setState(State.DISCONNECTED);
                if (before != State.DISCONNECTED) {
                    onError(1);
                }
            }
        }
    }
}
