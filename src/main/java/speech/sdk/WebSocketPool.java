package speech.sdk;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import speech.sdk.WebSocketConnection.State;

/**
 * Pool of WebSocket connections keyed by URL. getConnection holds lock for the whole wait, so only
 * one request waits at a time, and onStateChanged hands it a connection through the latch.
 */
public class WebSocketPool implements WebSocketStateListener
{
	private static WebSocketPool instance;
	private Map<String, WebSocketConnection> connectionMap; // url -> WebSocketConnection
	private ScheduledExecutorService scheduler;
	private CountDownLatch connectLatch; // released when connections are ready, or timed out
	private WebSocketConnection pendingConnection; // polled when latch is released
	private long requestStartTime; // when getConnection was called
	private String currentKey; // key the latch is waiting for
	private int timeoutMs;  // timeout waiting for a get connection
	private final Object lock = new Object();

	public static synchronized WebSocketPool getInstance()
	{
		if(instance != null)
			return instance;

		instance = new WebSocketPool();
		return instance;
	}

	public WebSocketPool()
	{
		timeoutMs = 10 * 1000; // default wait 10s
		connectionMap = new HashMap<String, WebSocketConnection>();
		scheduler = Executors.newSingleThreadScheduledExecutor();
	}

	/**
	 * Returns an active connection for key, or null if none became active within timeoutMs. A
	 * pooled connection is reused at once only when the proxy is enabled and it is already active.
	 */
	public WebSocketConnection getConnection(String key, RecognizerListener2 listener) throws InterruptedException
	{
		synchronized(lock)
		{
			WebSocketConnection connection;
			// The fields and the map are shared with onStateChanged, which a connection calls under
			// its own lock. So the pool is held only around them, never while a connection is called.
			synchronized(this)
			{
				requestStartTime = System.currentTimeMillis(); // get start time and object for later
				// A new latch for every request. onStateChanged hands over a connection only while
				// the count is still 1.
				connectLatch = new CountDownLatch(1);
				pendingConnection = null;
				currentKey = key;
				connection = connectionMap.get(key); // maybe null
			}
			if (NetworkConfig.isProxyEnabled() && connection != null)
			{
				if (connection.isActive())
				{
					// From here requestStartTime holds elapsed milliseconds, not a timestamp.
					requestStartTime = System.currentTimeMillis() - requestStartTime; // spent so far
					DebugLogger.info("[SpeechSDK]WebSocketPool", "Getting socket takes " + requestStartTime + " milliseconds");
					connection.setListener(listener);
					connectLatch.countDown(); // no wait
					DebugLogger.info("[SpeechSDK]WebSocketPool", "Using wsc from: " + WebSocketConnection.State.ACTIVE + " " + connection.getId());
					reportConnectionCount(1);
					return connection;
				}
				else if (connection.isIdle())
				{
					DebugLogger.info("[SpeechSDK]WebSocketPool", "Send ping: " + connection.getId());
					if (connection.getUrl().equals(key)) // Double confirm
					{
						connection.ping();
					}
				}
				else if (connection.isDisconnected() || connection.isDisconnecting())
				{
					synchronized(this)
					{
						connectionMap.put(key, null); // clear broken connection
					}
				}
			}

			// This runs even after a ping, so the ping and the new connection race. The first one
			// to reach ACTIVE for currentKey is returned.
			connectAsync(key);
			// Also returns on timeout, with pendingConnection still null.
			connectLatch.await(timeoutMs, TimeUnit.MILLISECONDS);
			synchronized(this)
			{
				connection = pendingConnection;
			}
			if (connection != null)
				connection.setListener(listener);
			return connection; // Check for null at caller
		}
	}

	public WebSocketConnection getConnectionWithTimeout(String key, RecognizerListener2 listener, int timeoutInMsec) throws InterruptedException
	{
		// The new timeout stays in effect for later getConnection calls.
		timeoutMs = timeoutInMsec;
		return getConnection(key, listener);
	}

	protected void connectAsync(String url)
	{
		WebSocketConnection connection = new WebSocketConnection(scheduler, NetworkConfig.connectTimeoutMs);
		connection.connect(url, this);
	}

	@Override
	public synchronized void onStateChanged(WebSocketConnection connection, State oldState, State newState)
	{
		DebugLogger.info("[SpeechSDK]WebSocketPool", "State changed " + connection.getId() + " from " + oldState + " to " + newState);
		if (newState == State.DISCONNECTED || newState == State.DISCONNECTING)
		{
			// clear broken connection
			if (connection.equals(connectionMap.get(connection.getUrl())))
				connectionMap.put(connection.getUrl(), null);
			if (newState == State.DISCONNECTED) 
			{
				// Only a failed connect releases a waiting caller early. A drop after ACTIVE does
				// not.
				if (oldState == State.CONNECTING && connectLatch.getCount() == 1 && connection.getUrl().equals(currentKey))
				{
					pendingConnection = null; // caller gets null
					connectLatch.countDown();
				}
			}
		}
		else if ((oldState == State.CONNECTING|| oldState == State.PINGING) && newState == State.ACTIVE)
		{
			if (connectLatch.getCount() == 1) // Latch not released
			{
				String key = connection.getUrl();
				if (key.equals(currentKey))
				{
					DebugLogger.info("[SpeechSDK]WebSocketPool", "Using wsc from: " + oldState + " " + connection.getId());
					pendingConnection = connection;
					
					WebSocketConnection oldConnection = connectionMap.get(connection.getUrl());
					requestStartTime = System.currentTimeMillis() - requestStartTime; // spent so far
					DebugLogger.info("[SpeechSDK]WebSocketPool", "Getting socket takes " + requestStartTime + " millseconds");
					if(oldState == State.CONNECTING) // connect direct
						reportConnectionCount(oldConnection == null ? 0: 3); // no connection in pool : had a pooled connection
					else // ping
						reportConnectionCount(2); // ping
					
					// This connection becomes the pooled one, so later ACTIVE connections for the
					// same URL are disconnected below.
					connectionMap.put(connection.getUrl(), connection);
					connectLatch.countDown();
				}
			}
			else
			{
				// The latch is already released, so any connection that reaches ACTIVE and is not
				// the pooled one is closed.
				if (connection.equals(connectionMap.get(connection.getUrl())) == false) {
					// already got one
					connection.disconnect();
					DebugLogger.info("[SpeechSDK]WebSocketPool", "Release unused WebSocketConnection: " + connection.getId());
				}
			}
		}
	}

	/**
	 * Codes are 1 for reusing an active connection, 2 for a successful ping, 0 for a new
	 * connection with an empty pool entry, and 3 for a new connection made although an entry
	 * existed.
	 */
	private void reportConnectionCount(int count)
	{
		if(VoiceSessionLogger.getInstance() != null && VoiceSessionLogger.getInstance().getSession() != null)
		{
			VoiceSessionLogger.getInstance().getSession().setResult(count);
		}
	}
}
