/*
 * Carries a byte channel to one peer node over a message hub. Each outgoing request is a Request2
 * whose level selects its kind: 0 connect request, 1 connect ack, 2 data, 3 peer disconnected, 4
 * close. sendPacket() wraps it in a ForwardMessage for the peer's "qos0" topic. Hub callbacks
 * arrive in process(), which filters them by peer id, parses them and posts numbered messages to a
 * ChannelHandler on its own HandlerThread. That thread sends, subscribes and changes state while
 * holding the channel's monitor, the same lock the synchronized public methods use. disconnect()
 * brings the channel up, and connect() tears it down by queueing a clean job that ends the thread.
 */
package speech.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.torsazo.android.node.Channel;
import com.torsazo.android.node.Channel.State;
import com.torsazo.mqtt.messagehub.IMessageHub;

import speech.sdk.ConnectionProto.ConnectAck;
import speech.sdk.ConnectionProto.Payload;
import speech.sdk.ConnectionProto.PingAck;
import speech.sdk.ConnectionProto.Request2;
import speech.sdk.ConnectionProto.Status2;
import speech.sdk.ConnectionProto.Timeout;
import speech.sdk.ForwardMessageProto.ForwardMessage;

public class CloudSyncChannel extends BaseChannel implements IMessageHub.StateListener, IMessageHub.MessageProcessor {
    private IMessageHub.DeviceType deviceType;
    private String displayName;
    /**
     * Created on the first start and cleared by cleanJob(). Between those points the dedicated
     * thread's looper stays alive.
     */
    private Handler handler;

    private static final String TAG = "CloudSyncChannel";
    private Context appContext;
    /**
     * Stays empty until configure() sets it; getName() returns it.
     */
    private String nodeType = "";
    /**
     * Never empty, because the constructor and updatePeerNodeId() reject empty values. It selects
     * both the inbound filter in process() and the outbound topic "<peer>qos0".
     */
    private String peerNodeId;
    /**
     * Sequence value carried in each connect request; kept in 0..65535 by sendConnectReq().
     */
    private int requestId = 0;

    /**
     * Message codes: 1 subscribe, 2 send connect request, 3 connect ack received, 4 connect
     * request received, 5 send data, 6 data received, 8 peer disconnected, 9 send close request,
     * 10 close request received, 11 clean job. Code 7 is not handled and falls to the default.
     */
    class ChannelHandler extends Handler {
        public ChannelHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // Taking the outer instance lock serializes each message with the synchronized public
            // methods and hub callbacks that read and write state.
            synchronized (CloudSyncChannel.this) {
                switch (message.what) {
                    case 1:
                        BtLog.debug(CloudSyncChannel.TAG, "handleMessage, MSG_SUBSCRIBE, state:" + CloudSyncChannel.this.state);
                        CloudSyncChannel.this.subscribe();
                        break;
                    case 2:
                        BtLog.debug(CloudSyncChannel.TAG, "handleMessage, MSG_SEND_CONNECT_REQ, state:" + CloudSyncChannel.this.state);
                        CloudSyncChannel.this.sendConnectReq();
                        break;
                    case 3:
                        if (state == Channel.State.STATE_CONNECTING) {
                            BtLog.debug(CloudSyncChannel.TAG, "handleMessage, MSG_RECEIVE_CONNECT_ACK, state:" + CloudSyncChannel.this.state);
                        } else {
                            BtLog.error(CloudSyncChannel.TAG, "handleMessage, MSG_RECEIVE_CONNECT_ACK, error state, actual:" + CloudSyncChannel.this.state
                                    + " expected:" + State.STATE_CONNECTING);
                        }
                        // The ack moves the channel to CONNECTED from any state; a mismatch is
                        // only logged, and the Status2 payload is not read.
                        updateState(State.STATE_CONNECTED);
                        return;
                    case 4:
                        BtLog.debug(CloudSyncChannel.TAG, "handleMessage, MSG_RECEIVE_CONNECT_REQ, state:" + CloudSyncChannel.this.state);
                        // The reply echoes the requester's Timeout.seconds back as Status2.code.
                        CloudSyncChannel.this.sendConnectAck((Timeout) message.obj);
                        //直接设置为已连接状态，不等待对端发送ConnectAck
                        updateState(Channel.State.STATE_CONNECTED);
                        return;
                    case 5:
                        if (state == Channel.State.STATE_CONNECTED) {
                            BtLog.debug(CloudSyncChannel.TAG, "handleMessage, MSG_SEND_DATA_REQ, state:" + CloudSyncChannel.this.state);
                        } else {
                            BtLog.error(CloudSyncChannel.TAG, "handleMessage, MSG_SEND_DATA_REQ, error state, actual:" + CloudSyncChannel.this.state
                                    + " expected:" + State.STATE_CONNECTING);
                        }
                        // If the state changed between write() posting and this point, the request
                        // is dropped with no report to the caller.
                        if (isConnected()) {
                            CloudSyncChannel.this.sendPacket((Request2) message.obj);
                        }
                        return;
                    case 6:
                        BtLog.debug(CloudSyncChannel.TAG, "handleMessage, MSG_RECEIVE_DATA_REQ, state:" + CloudSyncChannel.this.state);
                        // Data from the peer while connecting counts as evidence the link is up,
                        // so state becomes CONNECTED before listeners receive the bytes.
                        if (state == Channel.State.STATE_CONNECTING) {
                            updateState(Channel.State.STATE_CONNECTED);
                        }
                        CloudSyncChannel.this.onDataReceived((Payload) message.obj);
                        return;
                    case 8:
                        // A peer-disconnected notice, which is also the payload of the will
                        // message, moves only a connected channel to CONN_LOST.
                        if (isConnected()) {
                            BtLog.debug(CloudSyncChannel.TAG, "handleMessage，MSG_RECEIVE_PEER_DISCONNECTED, state:" + CloudSyncChannel.this.state
                                    + ", change state, new:" + State.STATE_CONN_LOST);
                            updateState(Channel.State.STATE_CONN_LOST);
                            return;
                        } else {
                            BtLog.debug(CloudSyncChannel.TAG, "handleMessage，MSG_RECEIVE_PEER_DISCONNECTED, state:" + CloudSyncChannel.this.state
                                    + ", do nothing");
                            return;
                        }
                    case 9:
                        BtLog.debug(CloudSyncChannel.TAG, "handleMessage, MSG_SEND_CLOSE_CS_REQ, state:" + CloudSyncChannel.this.state);
                        sendCloseCsReq();
                        break;
                    case 10:
                        BtLog.debug(CloudSyncChannel.TAG, "handleMessage, MSG_RECEIVE_CLOSE_CS_REQ, state:" + CloudSyncChannel.this.state);
                        // closeCs() ignores the ConnectAck and disables CS through the
                        // ChannelHandler singleton.
                        closeCs((ConnectionProto.ConnectAck) message.obj);
                        break;
                    case 11:
                        BtLog.debug(CloudSyncChannel.TAG, "handleMessage, MSG_CLEAN_JOB, state:" + CloudSyncChannel.this.state);
                        cleanJob();
                        break;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The tracker is notified only on edges into or out of CONNECTED, checked before
     * super.updateState() replaces state. For example, CONNECTING→CONNECTED calls onConnected(),
     * CONNECTED→CONN_LOST calls onDisconnected(), and CONNECTING→NONE calls neither.
     */
    @Override
    // 更新某种状态
    protected void updateState(Channel.State newState) {
        BtLog.debug(TAG, "setState, current:" + state + " new:" + newState);
        if(state != Channel.State.STATE_CONNECTED && newState == Channel.State.STATE_CONNECTED){
            CloudSyncTracker.getInstance().onConnected();
        }else if(state == Channel.State.STATE_CONNECTED && newState != Channel.State.STATE_CONNECTED){
            CloudSyncTracker.getInstance().onDisconnected();
        }

        super.updateState(newState);
    }

    /**
     * start (disconnect()) uses this to refuse a second start while connecting or connected.
     */
    public synchronized boolean isActive() {
        return state == Channel.State.STATE_CONNECTING || state == Channel.State.STATE_CONNECTED;
    }

    /**
     * Brings the channel up. It sets up or reuses the thread and listeners, then either queues
     * subscribe and connect request or asks the hub to connect, and finally marks CONNECTING.
     */
    @Override
    public synchronized void disconnect() {
        BtLog.debug(TAG, "start start,　 state:" + state);

        if(isActive()){
            BtLog.debug(TAG, "start end, do nothing, state: " + state);
            return;
        }

        BtLog.debug(TAG, "start, mPeerNodeId: " + peerNodeId);

        // The thread and will message are set up only when no handler exists. Listeners removed by
        // a stop whose clean job has not run yet are added back, and that clean job then skips.
        // cleanJob() quits the looper and clears the handler, so the next start builds them again.
        if(null == handler){
            HandlerThread thread = new HandlerThread("CloudSyncChannel");
            thread.start();
            handler = new ChannelHandler(thread.getLooper());

            //注册监听者接口
            MessageHubHolder.getMessageHub().addStateListener(this);
            MessageHubHolder.getMessageHub().addMessageProcessor(this);
            MessageHubHolder.getMessageHub().init(appContext, deviceType);
            MessageHubHolder.getMessageHub().setUseAlarm("CloudSyncChannel", true);

             //Will消息，遗嘱消息。如果出现异常终止，代理将自动推送一条断开消息到对端，此时可以知道CS通道已经断开
            setWillMessage();
        } else if (state == Channel.State.STATE_NONE) {
            MessageHubHolder.getMessageHub().addStateListener(this);
            MessageHubHolder.getMessageHub().addMessageProcessor(this);
        }

        // Code 1 is queued before code 2 on one thread, so subscribing always runs before the
        // connect request. When the broker is not connected, onConnectSuccess() queues the same
        // pair later.
        if (MessageHubHolder.getMessageHub().isConnected()) {
            BtLog.debug(TAG, "start, send MSG_SUBSCRIBE&MSG_SEND_CONNECT_REQ msg, isConnectedToBroker:true");
            handler.sendEmptyMessage(1);
            handler.sendEmptyMessage(2);
        } else {
            BtLog.debug(TAG, "start, isConnectedToBroker:false, connect");
            MessageHubHolder.getMessageHub().connect();
        }

        // The posted messages need the monitor this method holds, so they run only after it
        // returns and already see CONNECTING.
        updateState(Channel.State.STATE_CONNECTING);

        BtLog.debug(TAG, "start end, success, state:" + state);
    }

    @Override
    public void setName(String name) {
        BtLog.debug(TAG, "connect, do nothing");
    }

    /**
     * Returns false when not connected. Otherwise the bytes go into a Payload inside a level-2
     * Request2. The result only says whether the post to the handler thread succeeded, not whether
     * the hub delivered the message, and traffic is counted before any send.
     */
    @Override
    public synchronized boolean write(byte[] bytes, Node2 node) {
        if (!isConnected()) {
            BtLog.debug(TAG, "sendTo, skip send request, isConnected:false, node:" + node);
            return false;
        }

        //统计流量
        CloudSyncTracker.getInstance().onSendMessage(bytes);

        //将req重新封装一层，打通本地和云端的通信
        Payload dateReq = new Payload();
        dateReq.data = bytes;

        Request2 req = new Request2();
        req.level = 2;
        req.body = Payload.toByteArray(dateReq);

        BtLog.debug(TAG, "sendTo, send MSG_SEND_DATA_REQ msg, dateReq:" + dateReq);
        return handler.sendMessage(handler.obtainMessage(5, req));
    }

    /**
     * Always reports true.
     */
    @Override
    public boolean isListening() {
        BtLog.debug(TAG, "flush, do nothing");
        return true;
    }

    /**
     * Drops a connected channel back to CONNECTING and queues a level-4 close request; the
     * receiving side runs closeCs(). In any other state it only logs a warning.
     */
    public synchronized void disconnect2() {
        if (isConnected()) {
            BtLog.debug(TAG, "disconnect, change state, old: " + State.STATE_CONNECTED
                    + " new: " + State.STATE_CONNECTING);
            updateState(Channel.State.STATE_CONNECTING);

            BtLog.debug(TAG, "disconnect, send MSG_SEND_CLOSE_CS_REQ msg");
            handler.sendEmptyMessage(9);

        } else {
            BtLog.warn(TAG, "disconnect, bad logic, state: " + state);
        }
    }

    /**
     * Tears the channel down; it does nothing when already in NONE.
     */
    @Override
    public synchronized void connect() {
        BtLog.debug(TAG, "stop start, state:" + state);

        if (state == State.STATE_NONE) {
            BtLog.debug(TAG, "stop end, success, do nothing, previous state:" + state
                    + " now:" + State.STATE_NONE);
            return;
        }

        // Pending subscribe, connect, ack, data and peer-disconnected work is dropped. Codes 9 and
        // 10 stay queued, so a close already requested is still sent or handled.
        if (null != handler) {
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler.removeMessages(3);
            handler.removeMessages(4);
            handler.removeMessages(5);
            handler.removeMessages(6);
            handler.removeMessages(8);
        }

        MessageHubHolder.getMessageHub().removeStateListener(this);
        MessageHubHolder.getMessageHub().removeMessageProcessor(this);
        // State is NONE before the clean job is queued, which is the condition cleanJob() checks
        // to decide whether to clean up.
        updateState(Channel.State.STATE_NONE);

        BtLog.debug(TAG, "stop, send MSG_CLEAN_JOB msg");
        // The clean job runs on the handler thread and quits its looper, unless the channel was
        // started again before it ran.
        handler.sendEmptyMessage(11);

        BtLog.debug(TAG, "stop end, success, state:" + state);
    }

    // Called when the connection to the broker succeeds
    @Override
    public synchronized void onConnectSuccess() {
        BtLog.debug(TAG, "onConnectSuccess, state:" + state
                + ", send MSG_SUBSCRIBE MSG_SEND_CONNECT_REQ msg");
        // Only a channel waiting to connect reacts. For example, after onConnectLost() moves a
        // connected channel to CONNECTING, the broker's next success re-subscribes and re-sends
        // the connect request.
        if (state == State.STATE_CONNECTING) {
            handler.sendEmptyMessage(1);
            handler.sendEmptyMessage(2);
        }
    }

    // Called when the connection to the broker fails
    @Override
    public synchronized void onConnectFail() {
        // Falling back to CONNECTING lets the next onConnectSuccess() redo the subscribe and
        // handshake.
        if (isConnected()) {
            BtLog.debug(TAG, "onConnectFail, state:" + state
                    + ", change state, new state:" + State.STATE_CONNECTING);
            updateState(Channel.State.STATE_CONNECTING);
        } else {
            BtLog.debug(TAG, "onConnectFail, state:" + state + ", no change state");
        }
    }

    // Called when the connection to the broker is lost
    @Override
    public synchronized void onConnectLost() {
        // Same fallback as onConnectFail(), for a broker link lost after it was up.
        if (isConnected()) {
            BtLog.debug(TAG, "onConnectLost, state:" + state
                    + ", change state, new state:" + State.STATE_CONNECTING);
            updateState(Channel.State.STATE_CONNECTING);
        } else {
            BtLog.debug(TAG, "onConnectLost, state:" + state + ", no change state");
        }
    }

    // Called for every message received from the hub
    @Override
    public synchronized void process(String nodeId, String action, byte[] data) {
        // Runs on the hub's callback thread. Parse errors at either layer are logged and the
        // message is dropped.
        try {
            // TextUtils.equals tolerates a null nodeId; messages from any node other than the peer
            // end here.
            if (!TextUtils.equals(nodeId, peerNodeId)) {
                BtLog.debug(TAG, "onProcess, ignore message, nodeId: " + nodeId + " peerNodeId: " + peerNodeId);
                return;
            }

            ConnectionProto.Request2 req = ConnectionProto.Request2.parseFrom(data);
            // After cleanJob() the handler is null while state stays NONE until the next start, so
            // this return keeps the switch below from using it.
            if (state == Channel.State.STATE_NONE) {
                BtLog.debug(TAG, "onProcess, do nothing, state: " + Channel.State.STATE_NONE + " message: " + req);
                return;
            }

            // Each level's body is parsed into its own message type and handed to the handler code
            // listed on ChannelHandler.
            switch(req.level) {
                case 0:
                    Timeout timeout = Timeout.parseFrom(req.body);
                    BtLog.debug(TAG, "onProcess, received CONNECT_REQ: " + timeout);
                    handler.obtainMessage(4, timeout).sendToTarget();
                    break;
                case 1:
                    Status2 status = Status2.parseFrom(req.body);
                    BtLog.debug(TAG, "onProcess, received CONNECT_ACK: " + status);
                    handler.obtainMessage(3, status).sendToTarget();
                    break;
                case 2:
                    Payload payload = Payload.parseFrom(req.body);
                    BtLog.debug(TAG, "onProcess, received DATA_REQ: " + payload);
                    handler.obtainMessage(6, payload).sendToTarget();
                    break;
                case 3:
                    PingAck pingAck = PingAck.parseFrom(req.body);
                    BtLog.debug(TAG, "onProcess, received PEER_DISCONNECTED: " + pingAck);
                    handler.obtainMessage(8, pingAck).sendToTarget();
                    break;
                case 4:
                    ConnectAck connectAck = ConnectAck.parseFrom(req.body);
                    BtLog.debug(TAG, "onProcess, received CLOSE_CS_REQ: " + connectAck);
                    handler.obtainMessage(10, connectAck).sendToTarget();
                    break;
                default:
                    BtLog.error(TAG, "onProcess, received error message type: " + req.level);
                    break;
            }
        } catch (InvalidProtocolBufferNanoException e) {
            BtLog.debug(TAG, "onProcess, parse error", e);
        }
    }

    private void sendCloseCsReq() {
        BtLog.debug(TAG, "sendCloseCSReq start");
        // Close request: level 4 with an empty ConnectAck body; the send result is only logged.
        ConnectAck connectAck = new ConnectAck();
        Request2 req = new Request2();
        req.level = 4;
        req.body = ConnectAck.toByteArray(connectAck);

        if (sendPacket(req)) {
            BtLog.debug(TAG, "sendCloseCSReq end, success");
        } else {
            BtLog.debug(TAG, "sendCloseCSReq end, failed");
        }
    }

    private void closeCs(ConnectAck connectAck) {
        BtLog.debug(TAG, "closeCS start, setCSEnabled: false");
        speech.sdk.ChannelHandler.getInstance().setCSEnabled(false);
        BtLog.debug(TAG, "closeCS end");
    }

    private void cleanJob() {
        if (state != Channel.State.STATE_NONE) {
            BtLog.debug(TAG, "cleanJob, skip, started again, state:" + state);
            return;
        }

        // The peer notice and the unsubscribe happen only while d() is true. The clearing steps
        // below run unless the channel was started again before this job ran.
        if (MessageHubHolder.getMessageHub().isConnected()) {
            BtLog.debug(TAG, "cleanJob, sendPeerDisconnectedReq and unsubscribe");
            long startTime = SystemClock.elapsedRealtime();
            sendPeerDisconnectedReq();
            long endTime = SystemClock.elapsedRealtime();
            BtLog.debug(TAG, "cleanJob, sendPeerDisconnectedReq, time: " + (endTime - startTime));

            long startTime2 = SystemClock.elapsedRealtime();
            // Unsubscribes from this node's own "<id>qos0" topic, the same topic subscribe() used.
            MessageHubHolder.getMessageHub().unsubscribe(MessageHubHolder.getMessageHub().getId() + "qos0");
            long endTime2 = SystemClock.elapsedRealtime();
            BtLog.debug(TAG, "cleanJob, unsubscribe, time: " + (endTime2 - startTime2));
        }

        // Clearing the will message stops the broker from announcing a disconnect for a channel
        // that has already been stopped deliberately.
        MessageHubHolder.getMessageHub().setWillMessage(null);
        MessageHubHolder.getMessageHub().setUseAlarm("CloudSyncChannel", false);

        if (null != handler) {
            // This quits the looper of the very thread running the job, and Looper.quit() discards
            // any messages still queued. The null handler makes the next start create a fresh
            // thread.
            handler.getLooper().quit();
            handler = null;
        }
    }

    private void sendConnectReq() {
        BtLog.debug(TAG, "sendConnectReq start");
        Timeout timeout = new Timeout();
        // Keeps the value within 0..65535. After 65535 is sent the counter reads 65536, and the
        // next call resets it to 0 before use.
        if (requestId > 65535) {
            requestId = 0;
        }
        timeout.seconds = requestId++;

        Request2 req = new Request2();
        req.level = 0;
        req.body = Timeout.toByteArray(timeout);

        if (sendPacket(req)) {
            BtLog.debug(TAG, "sendConnectReq end, success");
        } else {
            BtLog.debug(TAG, "sendConnectReq end, failed");
        }
    }

    private void sendConnectAck(Timeout timeout) {
        BtLog.debug(TAG, "sendConnectAck start");
        Status2 status = new Status2();
        // The peer echoes this number back in its ack.
        status.code = timeout.seconds;

        Request2 req = new Request2();
        req.level = 1;
        req.body = Status2.toByteArray(status);

        if (sendPacket(req)) {
            BtLog.debug(TAG, "sendConnectAck end, success");
        } else {
            BtLog.debug(TAG, "sendConnectAck end, failed");
        }
    }

    private boolean sendPacket(Request2 req) {
        //发送标准化消息机制，必须进行包装
        ForwardMessage envelope = new ForwardMessage();
        // The hub id is the sender here, whereas the will message uses the ChannelHandler device
        // id.
        envelope.sender = MessageHubHolder.getMessageHub().getId();
        envelope.receiver = peerNodeId;
        envelope.path = "CloudSync";
        envelope.data = Request2.toByteArray(req);

        // Uses at-most-once delivery to the peer's "qos0" topic and returns the hub's own send
        // result.
        return MessageHubHolder.getMessageHub().send(peerNodeId + "qos0", IMessageHub.QualityOfService.AT_MOST_ONCE, envelope);
    }

    private void sendPeerDisconnectedReq() {
        BtLog.debug(TAG, "sendPeerDisconnectedReq start");
        PingAck pingAck = new PingAck();
        Request2 req = new Request2();
        // Same level-3 request as the will message, so the peer treats a clean stop and an abrupt
        // drop alike.
        req.level = 3;
        req.body = PingAck.toByteArray(pingAck);

        if (sendPacket(req)) {
            BtLog.debug(TAG, "sendPeerDisconnectedReq end, success");
        } else {
            BtLog.debug(TAG, "sendPeerDisconnectedReq end, failed");
        }
    }

    private void subscribe() {
        // Skipped while the broker is down; onConnectSuccess() queues it again once connected.
        if (!MessageHubHolder.getMessageHub().isConnected()) {
            BtLog.debug(TAG, "subscribe, skip, isConnectedToBroker: false");
            return;
        }

        boolean ret = MessageHubHolder.getMessageHub().subscribe(MessageHubHolder.getMessageHub().getId() + "qos0", IMessageHub.QualityOfService.AT_MOST_ONCE);

        if (ret) {
            BtLog.debug(TAG, "subscribe, success");
        } else {
            BtLog.debug(TAG, "subscribe, failed, retry after 10000 ms");
            // A failed subscribe re-posts itself every 10 s until it succeeds or connect() removes
            // code 1.
            handler.sendEmptyMessageDelayed(1, 10000L);
        }
    }

    private void onDataReceived(Payload dateRep) {

        // Listeners run on the handler thread while the channel lock is held.
        for (Channel.OnReadListener listener : dataListeners) {
            listener.onRead(dateRep.data);
        }

        //统计流量
        CloudSyncTracker.getInstance().onReceiveMessage(dateRep.data);
    }

    public String getPeerNodeId(){
        return peerNodeId;
    }

    @Override
    public String getId() {
        return displayName;
    }

    @Override
    public String getName() {
        return nodeType;
    }

    /**
     * 更新对方设备的NodeID
     */
    public void updatePeerNodeId(String peerNodeId) {
        // Rejects null or empty ids; an unchanged id is a no-op.
        if (TextUtils.isEmpty(peerNodeId)) {
            throw new IllegalArgumentException("peerNodeId can not be null");
        }

        //如果对端的NodeID变了，那么就需要重新设置遗嘱消息和订阅
        if(TextUtils.equals(this.peerNodeId, peerNodeId)) {
            BtLog.debug(TAG, "updatePeerNodeId, do nothing, same value, current:" +
                    this.peerNodeId + " new:" + peerNodeId);
            return;//do nothing
        }

        BtLog.debug(TAG, "updatePeerNodeId, peerNodeId changed, setWillMessage,  current:" +
                this.peerNodeId + " new:" + peerNodeId);

        this.peerNodeId = peerNodeId;
        setWillMessage();

        // Only when started and the broker is connected are subscribe and the connect request
        // queued again for the new peer.
        if (null != handler && MessageHubHolder.getMessageHub().isConnected()) {
            handler.sendEmptyMessage(1);
            handler.sendEmptyMessage(2);
        }
    }

    //遗嘱消息 Will message
    private void setWillMessage(){
        // Registers with the hub a level-3 peer-disconnected request addressed to "<peer>qos0",
        // sent at least once and not retained. It must be rebuilt whenever peerNodeId changes,
        // because both the topic and the receiver depend on it.
        PingAck pingAck = new PingAck();
        Request2 req = new Request2();
        req.level = 3;
        req.body = PingAck.toByteArray(pingAck);

        ForwardMessage envelope = new ForwardMessage();
        envelope.sender = speech.sdk.ChannelHandler.getInstance().getDeviceId();
        envelope.receiver = peerNodeId;
        envelope.path = "CloudSync";
        envelope.data = Request2.toByteArray(req);
        IMessageHub.WillMessage c = new IMessageHub.WillMessage();
        c.topic = peerNodeId + "qos0";
        c.retained = false;
        c.qos = IMessageHub.QualityOfService.AT_LEAST_ONCE;
        c.payload = ForwardMessage.toByteArray(envelope);

        MessageHubHolder.getMessageHub().setWillMessage(c);
    }

    /**
     * Only the application context is kept, and an empty peer id is rejected.
     */
    public CloudSyncChannel(Context context, IMessageHub.DeviceType deviceType, String peerNodeId) {
        if(TextUtils.isEmpty(peerNodeId)) {
            throw new IllegalArgumentException("peerNodeId can not be null");
        }

        this.appContext = context.getApplicationContext();
        this.deviceType = deviceType;
        this.peerNodeId = peerNodeId;
    }

    public void configure(String peerNodeId, String nodeType, String displayName) {

        // Runs first, so a rejected id throws before the name fields change.
        updatePeerNodeId(peerNodeId);

        this.displayName = displayName;
        this.nodeType = nodeType;
    }

    @Override
    public String getAddress() {
        return "CS";
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public String getPath() {
        // Matches the envelope path used by sendPacket() and setWillMessage().
        return "CloudSync";
    }
}
