/*
 * Keeps one MQTT connection alive for the device and routes its inbound messages, doing all
 * lifecycle work on a single background HandlerThread. Public calls and connection callbacks post
 * MSG_* messages to MessageHandler. The handler creates the connection once a device id is
 * available, connects while mobile or Wi-Fi is up, and schedules retries with delays from a Ticker
 * after failures or losses. It decodes each payload as a ForwardMessage and hands it to the
 * processor for its path, or else to every process listener. init(Context, DeviceType) must be
 * called before anything works, a changed will message tears the connection down and rebuilds it,
 * and fields shared between caller threads and the handler thread are guarded by lock.
 */
package speech.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.torsazo.mqtt.messagehub.IMessageHub;
import com.torsazo.wear.info.SharedWearInfoHelper;
import com.torsazo.wear.util.WatchInfoUtils;

import speech.sdk.ForwardMessageProto.ForwardMessage;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class MessageHubImpl extends BroadcastReceiver
        implements IMessageHub, IMessageHub.StateListener, Connection.MessageListener {
    private static final String TAG = "MessageHubImpl";
    /**
     * A device id equal to this is treated like an empty one, so initConnection keeps retrying
     * until a different id appears.
     */
    private static final String ID_FILLED_DEFAULT_VALUE = "illegal_device_id";
    /**
     * Receiver id and topic that send uses when the caller gives no topic.
     */
    private static final String SERVER_RECEIVER_ID = "torsazoMqttServer";
    private static final String RECEIVER_MQTT_TOPIC = "torsazoMqttReceiver";
    private static final int THIRTY_SECONDS = 30;
    private static final int THREE_HUNDRED_SECONDS = 300;
    /**
     * Milliseconds per unit: values from backoff.next() are multiplied by it, and initConnection
     * waits TIMEOUT * 5 = 5000 ms before retrying.
     */
    private static final int TIMEOUT = 1000;

    private static final int MSG_INIT = 0;
    private static final int MSG_REINIT = 1;
    private static final int MSG_CONNECT = 2;
    private static final int MSG_DISCONNECT = 3;
    private static final int MSG_ON_CONNECT_SUCCESS = 4;
    private static final int MSG_ON_CONNECT_FAIL = 5;
    private static final int MSG_ON_CONNECT_LOST = 6;
    private static final int MSG_ON_MESSAGE_ARRIVED = 7;
    private static final int MSG_ADD_STATE_LISTENER = 8;
    private static final int MSG_REMOVE_STATE_LISTENER = 9;

    private Context context;
    private Handler handler;
    private String deviceId;
    private DeviceType deviceType;
    private IMessageHub.WillMessage willMessage;

    private Ticker backoff;
    /**
     * Last network state seen; onReceive compares against it to detect the change from no network
     * to network.
     */
    private boolean networkConnected;
    /**
     * OR of all featureUseAlarm values, applied to the ping scheduler of each new connection.
     */
    private boolean useAlarm;
    private final Object lock = new Object();
    // flag indicates if `init` is called or not.
    // it does not mean whether or not ready to be used,
    // because the device id may be empty, which
    // results in an unfinished init process.
    private boolean inited;
    /**
     * True only after a Connection has been created and initialized; public methods check it
     * before touching connection, which may be null while it is false.
     */
    private boolean initCompleted;
    private Connection connection;

    /**
     * Runs on the work thread, so the connect, disconnect and listener work here never overlaps,
     * and a blocking connect delays every message queued behind it.
     */
    class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT:
                    Logger.debug(TAG, "handle message, MSG_INIT");
                    // A delayed MSG_INIT retry can still be queued after init has finished, so
                    // this check keeps a second connection from being created.
                    synchronized (lock) {
                        if (!initCompleted) {
                            Logger.debug(TAG, "handleMessage, MSG_INIT, init, isInitCompleted:false");
                            initConnection();
                        } else {
                            Logger.debug(TAG, "handleMessage, MSG_INIT, do nothing, isInitCompleted:true");
                        }
                    }
                    break;
                case MSG_REINIT:
                    Logger.debug(TAG, "handle message, MSG_REINIT");
                    reinit();
                    break;
                case MSG_CONNECT:
                    Logger.debug(TAG, "handle message, MSG_CONNECT");
                    // Network is checked again when the message runs, because delayed retries may
                    // fire after the network has gone.
                    if (NetworkUtil.isMobileOrWifiConnected(context)) {
                        networkConnected = true;
                        // Blocks this thread for up to the connection's wait limit; the outcome
                        // comes back as a posted MSG_ON_CONNECT_SUCCESS or MSG_ON_CONNECT_FAIL
                        // through the state listener.
                        connection.connect();
                    } else {
                        networkConnected = false;
                        Logger.debug(TAG, "no wanted network available, skip connect");
                    }
                    break;
                case MSG_DISCONNECT:
                    Logger.debug(TAG, "handle message, MSG_DISCONNECT");
                    connection.disconnect();
                    break;
                case MSG_ON_CONNECT_SUCCESS:
                    Logger.debug(TAG, "handle message, MSG_ON_CONNECT_SUCCESS");
                    // Resets backoff after a successful connect, as onReceive also does when the
                    // network returns.
                    backoff.reset();
                    for (StateListener listener : stateListeners) {
                        listener.onConnectSuccess();
                    }
                    break;
                // A retry is queued only while a network is up; otherwise onReceive sends
                // MSG_CONNECT once connectivity returns. For example, if backoff.next() yields 30,
                // the retry runs after 30 * 1000 = 30000 ms.
                case MSG_ON_CONNECT_FAIL:
                    // reconnect
                    if (NetworkUtil.isMobileOrWifiConnected(context)) {
                        Logger.debug(TAG, "handle message, MSG_ON_CONNECT_FAIL, send MSG_CONNECT");
                        networkConnected = true;
                        // reconnect after interval
                        handler.sendEmptyMessageDelayed(MSG_CONNECT, backoff.next() * TIMEOUT);
                    } else {
                        Logger.debug(TAG, "handle message, MSG_ON_CONNECT_FAIL");
                        networkConnected = false;
                    }
                    for (StateListener listener : stateListeners) {
                        listener.onConnectFail();
                    }
                    break;
                // Handled like a failed connect, but listeners get onConnectLost; onReceive also
                // posts this when the network drops while the client still reports a connection.
                case MSG_ON_CONNECT_LOST:
                    // reconnect
                    if (NetworkUtil.isMobileOrWifiConnected(context)) {
                        Logger.debug(TAG, "handle message, MSG_ON_CONNECT_LOST, send MSG_CONNECT");
                        networkConnected = true;
                        // reconnect after interval
                        handler.sendEmptyMessageDelayed(MSG_CONNECT, backoff.next() * TIMEOUT);
                    } else {
                        Logger.debug(TAG, "handle message, MSG_ON_CONNECT_LOST");
                        networkConnected = false;
                    }
                    for (StateListener listener : stateListeners) {
                        listener.onConnectLost();
                    }
                    break;
                case MSG_ON_MESSAGE_ARRIVED:
                    Logger.debug(TAG, "handle message, MSG_ON_MESSAGE_ARRIVED");
                    // msg.obj is the ArrivedMessage built in onMessageArrived.
                    processMessage((ArrivedMessage) msg.obj);
                    break;
                case MSG_ADD_STATE_LISTENER:
                    Logger.debug(TAG, "handle message, MSG_ADD_STATE_LISTENER");
                    // stateListeners is a plain HashSet, which works only because every add,
                    // remove and iteration happens on this thread.
                    stateListeners.add((IMessageHub.StateListener) msg.obj);
                    break;
                case MSG_REMOVE_STATE_LISTENER:
                    Logger.debug(TAG, "handle message, MSG_REMOVE_STATE_LISTENER");
                    stateListeners.remove(msg.obj);
                    break;
                default:
                    break;
            }
        }

        /**
         * Decodes the payload as a ForwardMessage and routes it by path. A processor registered
         * for that exact path gets the message alone; if there is none, every process listener
         * gets it; if there are neither, it is logged and dropped. For example, when a processor
         * exists for a path, messages for that path never reach the process listeners. A payload
         * that fails to parse is logged and dropped.
         */
        private void processMessage(ArrivedMessage arrivedMessage) {
            if (arrivedMessage == null) {
                return;
            }
            try {
                Logger.debug(TAG, "processMessage start, topic: " + arrivedMessage.topic);
                ForwardMessage message = ForwardMessage.parseFrom(arrivedMessage.payload);
                IMessageHub.MessageProcessor messageProcessor = messageProcessors.get(message.path);
                if (messageProcessor == null && !processListeners.isEmpty()) {
                    for (IMessageHub.ProcessListener listener : processListeners) {
                        listener.onProcess(message.path, message.sender, message.data);
                    }
                } else if (messageProcessor == null) {
                    Logger.warn(TAG, "processMessage, ignore message, IMessageProcessor "
                            + "not found, path:" + message.path);
                } else {
                    Logger.debug(TAG, "processMessage, found messageProcessor");
                    messageProcessor.process(message.sender, message.receiver, message.data);
                    Logger.debug(TAG, "processMessage end, success");
                }
            } catch (InvalidProtocolBufferNanoException e) {
                Logger.debug(TAG, "processMessage end, failed, message parse error", e);
            }
        }
    }

    /**
     * Per-feature alarm preferences keyed by caller-chosen names; setUseAlarm folds them into
     * useAlarm.
     */
    private Map<String, Boolean> featureUseAlarm = new Hashtable<>();
    private final Set<IMessageHub.StateListener> stateListeners = new HashSet<>();
    /**
     * A Hashtable, because processors are added from caller threads and looked up on the work
     * thread. It holds one entry per path, and since Hashtable rejects null keys, a processor
     * whose path is null makes put throw NullPointerException.
     */
    private final Map<String, IMessageHub.MessageProcessor> messageProcessors = new Hashtable<>();
    /**
     * Copy-on-write, so the work thread can iterate while other threads add or remove listeners.
     */
    private final Set<IMessageHub.ProcessListener> processListeners = new CopyOnWriteArraySet<>();

    /**
     * Starts a background-priority HandlerThread whose Looper drives MessageHandler, the
     * connectivity receiver and the ping scheduler.
     */
    public MessageHubImpl() {
        HandlerThread workThread = new HandlerThread("MessageHubImpl",
                Process.THREAD_PRIORITY_BACKGROUND);
        workThread.start();
        handler = new MessageHandler(workThread.getLooper());
    }

    @Override
    public synchronized void init(Context context, DeviceType deviceType) {
        if (inited) {
            if (this.deviceType == deviceType) {
                Logger.debug(TAG, "init, skip request, mIsInited:true");
            } else {
                Logger.error(TAG, "init, error occured, different DeviceType");
            }
            return;
        }
        this.context = context.getApplicationContext();
        this.deviceType = deviceType;
        synchronized (lock) {
            handler.sendEmptyMessage(MSG_INIT);
            Logger.debug(TAG, "init, send MSG_INIT msg");
            inited = true;
        }
    }

    @Override
    public void setWillMessage(IMessageHub.WillMessage willMessage) {
        synchronized (lock) {
            if (willMessage != null) {
                if (willMessage.equals(this.willMessage)) {
                    Logger.debug(TAG, "setWillMessage, do nothing, same WillMessage");
                    return;
                }
                this.willMessage = willMessage;
                if (inited) {
                    Logger.debug(TAG, "setWillMessage, WillMessage changed, reinit, "
                            + "send MSG_REINIT msg");
                    initCompleted = false;
                    handler.sendEmptyMessage(MSG_REINIT);
                }
            } else {
                Logger.debug(TAG, "setWillMessage, do nothing, WillMessage is null");
            }
        }
    }

    private void initConnection() {
        synchronized (lock) {
            Logger.debug(TAG, "init start");
            switch (deviceType) {
                case PHONE:
                    deviceId = DeviceIdUtil.getDeviceId(context);
                    break;
                case WATCH:
                    deviceId = SharedWearInfoHelper.getWearDeviceId(context);
                    break;
                default:
                    deviceId = null;
                    break;
            }
            // An empty id or ID_FILLED_DEFAULT_VALUE means the id is not ready yet: nothing is
            // built, initCompleted stays false, and MSG_INIT is retried after 5000 ms.
            if (TextUtils.isEmpty(deviceId)
                    || ID_FILLED_DEFAULT_VALUE.equals(deviceId)) {
                Logger.debug(TAG, "init end, failed, empty id or illegal device id,"
                        + " retry after 5000");
                handler.sendEmptyMessageDelayed(MSG_INIT, TIMEOUT * 5);
                return;
            }
            // On this build no connection is created and initCompleted stays false, so public
            // calls keep returning false.
            if (WatchInfoUtils.isCTATestVersion()) {
                Logger.debug(TAG, "init end, success, no need to init for CTATestVersion");
                return;
            }

            connection = new ConnectionImpl();
            // The hub passes itself as both listeners, so callbacks arriving on Paho threads are
            // reposted onto the work thread; the work Looper also drives the ping scheduler.
            connection.init(context, handler.getLooper(), deviceId, this, this, willMessage);
            // Applied after init so that the current aggregated useAlarm replaces the false the
            // scheduler was built with.
            connection.setPingUseAlarm(useAlarm);
            backoff = new Ticker(THIRTY_SECONDS, THIRTY_SECONDS, THREE_HUNDRED_SECONDS);
            // The receiver is registered only once a connection exists; reinit relies on this to
            // know when unregistering is needed.
            registerReceiver();

            // With no network, no connect is queued; onReceive sends one when connectivity
            // appears.
            if (NetworkUtil.isMobileOrWifiConnected(context)) {
                networkConnected = true;
                handler.sendEmptyMessage(MSG_CONNECT);
            } else {
                networkConnected = false;
            }

            initCompleted = true;

            Logger.debug(TAG, "init end, success, id:" + deviceId
                    + " mDeviceType:" + deviceType.name());
        }
    }

    /**
     * Old listeners are detached before the disconnect, so the closing connection cannot post
     * stale state or messages; the disconnect itself blocks for up to 5000 ms. When connection is
     * null the receiver was never registered, and unregisterReceiver would throw
     * IllegalArgumentException, so that branch only initializes.
     */
    private void reinit() {
        synchronized (lock) {
            initCompleted = false;
            if (connection == null) {
                Logger.debug(TAG, "reinit, init");
                initConnection();
            } else {
                Logger.debug(TAG, "reinit, remove listeners and unregister receiver");
                connection.setListener(null);
                connection.setDataListener(null);
                connection.disconnect();
                connection = null;
                unregisterReceiver();
                initConnection();
            }
        }
    }

    private void registerReceiver() {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Passing handler makes onReceive run on the work thread rather than on the main thread.
        context.registerReceiver(this, mFilter, null, handler);
    }

    private void unregisterReceiver() {
        context.unregisterReceiver(this);
    }

    @Override
    public String getId() {
        return deviceId;
    }

    @Override
    public DeviceType getDeviceType() {
        return deviceType;
    }

    @Override
    public void addStateListener(IMessageHub.StateListener listener) {
        if (listener == null) {
            return;
        }
        // listeners are only touched on the handler thread
        handler.obtainMessage(MSG_ADD_STATE_LISTENER, listener).sendToTarget();
    }

    @Override
    public void removeStateListener(IMessageHub.StateListener listener) {
        if (listener == null) {
            return;
        }
        // listeners are only touched on the handler thread
        handler.obtainMessage(MSG_REMOVE_STATE_LISTENER, listener).sendToTarget();
    }

    @Override
    public void addListener(IMessageHub.ProcessListener listener) {
        processListeners.add(listener);
    }

    @Override
    public void removeListener(IMessageHub.ProcessListener listener) {
        processListeners.remove(listener);
    }

    @Override
    public void addMessageProcessor(IMessageHub.MessageProcessor messageProcessor) {
        if (messageProcessor == null) {
            return;
        }
        // Replaces any processor already registered for the same path.
        messageProcessors.put(messageProcessor.getPath(), messageProcessor);
    }

    @Override
    public void removeMessageProcessor(IMessageHub.MessageProcessor messageProcessor) {
        if (messageProcessor == null) {
            return;
        }
        // Removes by path, so it drops whichever processor now holds that path, even if it is a
        // different instance.
        messageProcessors.remove(messageProcessor.getPath());
    }

    /**
     * Returns true when already connected; otherwise true only means MSG_CONNECT was queued, not
     * that the connection succeeded.
     */
    @Override
    public boolean connect() {
        synchronized (lock) {
            if (!initCompleted) {
                Logger.debug(TAG, "connect, skip connect request, isInitCompleted:false");
                return false;
            } else if (connection.isConnected()) {
                Logger.debug(TAG, "connect, skip connect request, isConnected:true");
                return true;
            } else if (NetworkUtil.isMobileOrWifiConnected(context)) {
                networkConnected = true;
                Logger.debug(TAG, "connect, send MSG_CONNECT msg, network available");
                return handler.sendEmptyMessage(MSG_CONNECT);
            } else {
                networkConnected = false;
                Logger.debug(TAG, "connect, skip connect request, network unavailable");
                return false;
            }
        }
    }

    @Override
    public boolean isConnected() {
        synchronized (lock) {
            // initCompleted is checked first, so connection is not dereferenced while it may be
            // null.
            return initCompleted && connection.isConnected();
        }
    }

    @Override
    public boolean subscribe(String subTopic, QualityOfService qos) {
        synchronized (lock) {
            Logger.debug(TAG, "subscribe start, topic:" + subTopic);
            if (!initCompleted) {
                Logger.debug(TAG, "subscribe end, failed, isInitCompleted:false, topic:" + subTopic);
                return false;
            }
            if (!isConnected()) {
                Logger.debug(TAG, "subscribe end, failed, isConnected:false, topic:" + subTopic);
                return false;
            }
            if (connection.subscribe(subTopic, qos)) {
                Logger.debug(TAG, "subscribe end, success, topic:" + subTopic);
                return true;
            }
            Logger.debug(TAG, "subscribe end, failed, topic:" + subTopic);
            return false;
        }
    }

    @Override
    public boolean unsubscribe(String subTopic) {
        synchronized (lock) {
            Logger.debug(TAG, "unsubscribe start, topic:" + subTopic);
            if (!initCompleted) {
                Logger.debug(TAG, "unsubscribe end, failed, isInitCompleted:false, topic:" + subTopic);
                return false;
            }
            if (!isConnected()) {
                Logger.debug(TAG, "unsubscribe end, failed, isConnected:false, topic:" + subTopic);
                return false;
            }
            if (connection.unsubscribe(subTopic)) {
                Logger.debug(TAG, "unsubscribe end, success, topic:" + subTopic);
                return true;
            }
            Logger.debug(TAG, "unsubscribe end, failed, topic:" + subTopic);
            return false;
        }
    }

    @Override
    public synchronized void setUseAlarm(String key, boolean isUseAlarm) {
        if (TextUtils.isEmpty(key)) {
            Logger.error(TAG, "setUseAlarm, featureKey is empty");
            return;
        }
        Logger.debug(TAG, "setUseAlarm start, featureKey:" + key + " useAlarm:" + isUseAlarm);
        featureUseAlarm.put(key, isUseAlarm);

        //  caculate useAlarm
        boolean currentUseAlarm = false;
        Set<Map.Entry<String, Boolean>> entries = featureUseAlarm.entrySet();
        Iterator<Map.Entry<String, Boolean>> iterator = entries.iterator();
        Map.Entry<String, Boolean> item;
        while (iterator.hasNext()) {
            item = iterator.next();
            Logger.debug(TAG, "setUseAlarm, featureKey:" + item.getKey()
                    + " useAlarm:" + item.getValue());
            if (currentUseAlarm || item.getValue()) {
                currentUseAlarm = true;
            }
        }

        useAlarm = currentUseAlarm;
        Logger.debug(TAG, "setUseAlarm end, useAlarm:" + useAlarm);
        // notify change
        synchronized (lock) {
            // connection is null before init completes and during a reinit; in that case
            // initConnection picks up the value instead.
            if (connection != null) {
                connection.setPingUseAlarm(useAlarm);
            }
        }
    }

    @Override
    public boolean send(String topic, QualityOfService qos, ForwardMessage message) {
        synchronized (lock) {
            boolean success;
            if (!initCompleted) {
                return false;
            }

            if (message != null) {
                Logger.debug(TAG, "send start, topic:" + topic);
                message.sender = deviceId;
                if (TextUtils.isEmpty(topic)) {
                    message.receiver = SERVER_RECEIVER_ID;
                    success = connection.send(RECEIVER_MQTT_TOPIC,
                            qos, ForwardMessage.toByteArray(message));
                }  else {
                    success = connection.send(topic, qos, ForwardMessage.toByteArray(message));
                }

                if (success) {
                    Logger.debug(TAG, "send end, success, topic:" + topic);
                } else {
                    Logger.debug(TAG, "send end, failed, topic:" + topic);
                }
            } else {
                throw new IllegalArgumentException("message can not be null");
            }
            return success;
        }
    }

    @Override
    public void dump(PrintWriter printWriter) {
        printWriter.println("MessageHub state:");
        printWriter.append("mIsInited: ").println(inited);
        printWriter.append("mIsInitCompleted: ").println(initCompleted);
        printWriter.append("id: ").println(deviceId);
        printWriter.append("isConnected: ").println(isConnected());
    }

    /**
     * Reached on the work thread from connect, or on a Paho thread from connectionLost; posting
     * moves listener and backoff work onto the work thread.
     */
    @Override
    public void onConnectSuccess() {
        Logger.debug(TAG, "onConnectSuccess");
        handler.sendEmptyMessage(MSG_ON_CONNECT_SUCCESS);
    }

    @Override
    public void onConnectFail() {
        Logger.debug(TAG, "onConnectFail");
        handler.sendEmptyMessage(MSG_ON_CONNECT_FAIL);
    }

    @Override
    public void onConnectLost() {
        Logger.debug(TAG, "onConnectLost");
        handler.sendEmptyMessage(MSG_ON_CONNECT_LOST);
    }

    @Override
    public void onMessageArrived(String topic, int qos, byte[] payload) {
        Logger.debug(TAG, "onMessageArrived, topic: " + topic);
        handler.obtainMessage(MSG_ON_MESSAGE_ARRIVED, new ArrivedMessage(topic, qos, payload))
                .sendToTarget();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "onReceive: " + intent);
        if (NetworkUtil.isMobileOrWifiConnected(context)) {
            Logger.debug(TAG, "network change, previousNetworkConnected: " + networkConnected);
            if (!networkConnected) {
                backoff.reset();
                Logger.debug(TAG, "network change, from isConnected:false to isConnected:true, "
                        + "send MSG_CONNECT msg");
                handler.sendEmptyMessage(MSG_CONNECT);
            }
            networkConnected = true;
        } else {
            networkConnected = false;
            handler.removeMessages(MSG_CONNECT);
            if (isConnected()) {
                handler.sendEmptyMessage(MSG_ON_CONNECT_LOST);
            }
        }
    }

    /**
     * Holder passed as Message.obj from onMessageArrived to processMessage.
     */
    static class ArrivedMessage {
        public String topic;
        public int qos;
        public byte[] payload;

        public ArrivedMessage(String topic, int qos, byte[] payload) {
            this.topic = topic;
            this.qos = qos;
            this.payload = payload;
        }
    }
}
