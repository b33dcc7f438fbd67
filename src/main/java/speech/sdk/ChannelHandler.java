/*
 * Keeps one process-wide connection to a single peer over two links, a Bluetooth channel and a
 * cloud-sync channel, decides which link carries traffic, and reports peer connects and
 * disconnects to in-process listeners and to installed apps. init loads ConnectionPrefs, starts a
 * background HandlerThread and runs doInit. After that, starts, stops, restarts, channel state
 * events and retries are posted as messages and run one at a time in MessageHandler. Channels call
 * back onRead, which fans data out to the read listeners, and onStateChanged, which turns channel
 * states into peer messages. A Bluetooth connection stops the cloud-sync channel, and connection
 * errors schedule rechecks after delays from the backoff timer.
 */
package speech.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.node.Channel;
import com.torsazo.android.track.MmsTracker;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.ConnectionConfiguration;
import com.torsazo.android.wearable.internal.NodeHolder;
import com.torsazo.mqtt.messagehub.IMessageHub;
import com.torsazo.wear.info.SharedWearInfoHelper;

import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

/**
 * Implements ChannelEventListener so that both channel objects can hand data and state changes
 * back to this singleton.
 */
public class ChannelHandler implements ChannelEventListener {
    /**
     * Shared by both links: it is reset on a successful connect, on re-enabling a link and when
     * the adapter or network comes back, and onConnectError advances it to pick the delay before
     * the next MSG_CHECK.
     */
    private ExponentialBackoff backoffTimer = new ExponentialBackoff(1, 6);
    private WearableService wearableService;
    /**
     * Created in init on a new HandlerThread; checkBT, checkCS and the setters post to it, so they
     * need init to have run first.
     */
    private Handler handler;
    /**
     * Built lazily by initBTChannel and cleared by stopBT; while it is non-null initBTChannel
     * returns early, so a channel for a new role or address needs a stop first.
     */
    private BluetoothPeer btChannel;
    /**
     * Built lazily by initCSChannel and cleared by stopCS, with the same early return as the
     * Bluetooth field.
     */
    private CloudSyncChannel csChannel;
    /**
     * Holds role, address, name and the two enable flags; isConnected() on it means Bluetooth is
     * wanted, not that a link is up.
     */
    private ConnectionPrefs channelConfig;
    /**
     * Set only after doInit has posted its first messages and cleared again by destroy; public
     * methods that check it do nothing or return a default before init.
     */
    private boolean initialized;
    /**
     * With connectedChannel, records the link last accepted as connected; both are written on the
     * handler thread by updateConnectedChannel and onPeerDisconnected and can differ from what
     * getActiveChannel reads from the channels themselves.
     */
    private boolean peerConnected;
    private Channel connectedChannel;
    // network available
    private boolean networkConnected;
    /**
     * Cached by getDeviceId; the value "illegal_device_id" counts as unknown and is fetched again.
     */
    private String deviceId;

    /**
     * Receives every byte array read from either channel; init clears it and adds only the
     * MultiQueueReader singleton, so a second init after destroy does not add it twice.
     */
    private final List<Channel.OnReadListener> channelListeners =
            new Vector<Channel.OnReadListener>();

    /**
     * Registered only by startBT when the adapter is off and removed by stopBT; when the adapter
     * reaches STATE_ON while Bluetooth is still wanted, it resets the backoff and posts a fresh
     * start.
     */
    private BroadcastReceiver btStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields -1, which never equals STATE_ON, so such broadcasts are
            // ignored.
            int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            BtLog.info("ChannelHandler", "onReceive, BT state changed, new:" + newState);
            if (newState == BluetoothAdapter.STATE_ON) {
                if (channelConfig.isConnected()) {
                    // 重新触发之前的逻辑
                    backoffTimer.reset();
                    checkBT();
                }
            }
        }
    };

    /**
     * Registered by startCS when no network is available and removed by stopCS. networkConnected
     * starts false, so the first connected broadcast triggers checkCS; further connected
     * broadcasts do nothing until a disconnected one clears the flag again.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnected = NetworkUtil.isMobileOrWifiConnected(context);
            if (isConnected) {
                // network state changed， trigger check CS channel again
                if (!networkConnected && channelConfig.isCsEnabled()) {
                    BtLog.info("ChannelHandler", "network change, from isConnected:false to "
                        + "isConnected:true, reset Clock and checkCS");
                    // 重新触发之前的逻辑
                    backoffTimer.reset();
                    checkCS();
                }
                networkConnected = true;
            } else {
                networkConnected = false;
            }
        }
    };

    /**
     * Private so that getInstance is the only way in; all state stays unset until init.
     */
    private ChannelHandler() {
    }

    /**
     * volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed object.
     */
    private static volatile ChannelHandler instance;

    public static BluetoothAdapter getBluetoothAdapter() {
      return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating an instance.
     */
    public static ChannelHandler getInstance() {
        if (instance == null) {
            synchronized (ChannelHandler.class) {
                if (instance == null) {
                    instance = new ChannelHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Runs once until destroy: a repeated call returns before touching any state, so a different
     * WearableService passed later is ignored. The listener list and the handler must exist before
     * doInit, because doInit posts start or stop messages and channels may report data at once.
     */
    public void init(WearableService wearableService) {
        if (initialized) {
            BtLog.info("ChannelHandler", "init, skip, mIsInited:" + initialized);
            return;
        }
        BtLog.info("ChannelHandler", "init start");
        backoffTimer.reset();
        this.wearableService = wearableService;
        channelConfig = new ConnectionPrefs(wearableService);
        channelListeners.clear();
        channelListeners.add(MultiQueueReader.getInstance());

        // Each init starts a new thread; destroy quits its looper, so init after destroy gets a
        // working handler again.
        HandlerThread thread = new HandlerThread("ChannelHandler");
        thread.start();
        handler = new MessageHandler(thread.getLooper());

        doInit();
        // Set after doInit, so messages doInit posted can already run on the handler thread before
        // this is true; the message handlers do not check the flag.
        initialized = true;
        BtLog.info("ChannelHandler", "init end");
    }

    /**
     * Called from init on the caller's thread and from restart on the handler thread. Performs
     * role-specific setup, records the local node id, then posts a start or stop for each link
     * according to the stored flags.
     */
    private void doInit() {
        BtLog.info("ChannelHandler", "doInit start");
        // role: 5001 wear, 5002 mobile, 5003 mock, 5004 ios
        switch (channelConfig.getRole()) {
            case 5001:
                BtLog.info("ChannelHandler", "doInit, role: wear");
                MmsTracker.getInstance().init(wearableService);
                if (wearableService != null) {
                    wearableService.registerComponents();
                }
                break;
            case 5002:
                BtLog.info("ChannelHandler", "doInit, role: mobile");
                MmsTracker.getInstance().init(wearableService);
                break;
            case 5003:
                BtLog.info("ChannelHandler", "doInit, role: mock");
                break;
            case 5004:
                MmsTracker.getInstance().init(wearableService);
                BtLog.info("ChannelHandler", "doInit, role: ios");
                break;
            default:
                BtLog.warn("ChannelHandler", "doInit, error role: " + channelConfig.getRole());
                break;
        }
        // Called for its side effect of filling deviceId; for the mock role the field keeps its
        // earlier value, so the local node id may not be set.
        getDeviceId();

        if (!TextUtils.isEmpty(deviceId)) {
            NodeService.getInstance().setLocalNodeId(deviceId);
        }

        BtLog.info("ChannelHandler", "doInit, address:" + channelConfig.getAddress());

        // Reset before the first checks so that an early connection error starts from the first
        // backoff delay.
        backoffTimer.reset();
        BtLog.info("ChannelHandler", "doInit, checkBT");
        checkBT();

        BtLog.info("ChannelHandler", "doInit, checkCS");
        checkCS();
        BtLog.info("ChannelHandler", "doInit end");
    }

    /**
     * Starts nothing itself: it posts MSG_START or MSG_STOP for Bluetooth, so the work runs on the
     * handler thread; when called from a handler message, the new message runs after the current
     * one finishes.
     */
    private void checkBT() {
        if (channelConfig.isConnected()) {
            BtLog.info("ChannelHandler", "checkBT, send MSG_START msg, isBTEnabled: true");
            handler.sendMessage(handler.obtainMessage(MSG_START, ChannelType.BT));
        } else {
            BtLog.info("ChannelHandler", "checkBT, send MSG_STOP msg, isBTEnabled: false");
            handler.sendMessage(handler.obtainMessage(MSG_STOP, ChannelType.BT));
        }
    }

    /**
     * Same as checkBT but driven by the cloud-sync flag.
     */
    private void checkCS() {
        if (channelConfig.isCsEnabled()) {
            BtLog.info("ChannelHandler", "checkCS, send MSG_START msg, isCSEnabled: true");
            handler.sendMessage(handler.obtainMessage(MSG_START, ChannelType.CS));
        } else {
            BtLog.info("ChannelHandler", "checkCS, send MSG_STOP msg, isCSEnabled: false");
            handler.sendMessage(handler.obtainMessage(MSG_STOP, ChannelType.CS));
        }
    }

    /**
     * Picks the channel class from the role. It leaves btChannel null when Bluetooth is not
     * wanted, when a mobile role has no address or when the role is unknown, so startBT checks the
     * field afterwards.
     */
    private void initBTChannel() {
        BtLog.info("ChannelHandler", "initBTChannel start");
        if (!channelConfig.isConnected()) {
            BtLog.info("ChannelHandler", "initBTChannel end, failed, isBTEnabled: false");
            return;
        }

        if (btChannel != null) {
            BtLog.info("ChannelHandler", "initBTChannel end, success, mBTChannel is not null");
            return;
        }

        switch (channelConfig.getRole()) {
            case 5001:
                btChannel = new BluetoothServer(wearableService);
                btChannel.addDataListener(this);
                btChannel.addStateListener(this);
                BtLog.info("ChannelHandler", "initBTChannel end, success, role: wear");
                break;
            case 5002:
                // 客户端需要对方地址，没有地址无法创建
                if (TextUtils.isEmpty(channelConfig.getAddress())) {
                    BtLog.info("ChannelHandler", "initBTChannel end, failed, "
                        + "role: mobile but address is empty");
                    return;
                }
                btChannel = new BluetoothClientChannel();
                btChannel.addDataListener(this);
                btChannel.addStateListener(this);
                BtLog.info("ChannelHandler", "initBTChannel end, success, role: mobile");
                break;
            case 5003:
                btChannel = new BluetoothLocalTransport();
                btChannel.addDataListener(this);
                btChannel.addStateListener(this);
                BtLog.info("ChannelHandler", "initBTChannel end, success, role: mock");
                break;
            case 5004:
                btChannel = new IosBluetoothServer(wearableService);
                btChannel.addDataListener(this);
                btChannel.addStateListener(this);
                BtLog.info("ChannelHandler", "initBTChannel end, success, role: ios");
                break;
            default:
                BtLog.error("ChannelHandler", "initBTChannel end, failed, error role: "
                    + channelConfig.getRole());
                break;
        }
    }

    /**
     * Only the wear and mobile roles get a cloud-sync channel, with the matching hub device type;
     * for the mock and iOS roles csChannel stays null and startCS stops at its null check.
     */
    private void initCSChannel() {
        BtLog.info("ChannelHandler", "initCSChannel start");
        if (!channelConfig.isCsEnabled()) {
            BtLog.info("ChannelHandler", "initCSChannel end, failed, isCSEnabled: false");
            return;
        }
        if (csChannel != null) {
            BtLog.info("ChannelHandler", "initCSChannel end, success, mCSChannel is not null");
            return;
        }

        // The peer is addressed by the node id NodeService maps from the stored address; without
        // one no channel is built.
        String peerNodeId = NodeService.getInstance().getNodeId(channelConfig.getAddress());
        if (TextUtils.isEmpty(peerNodeId)) {
            BtLog.info("ChannelHandler", "initCSChannel end, failed, peerNodeId is empty");
            return;
        }

        switch (channelConfig.getRole()) {
            case 5001:
                csChannel = new CloudSyncChannel(wearableService, IMessageHub.DeviceType.WATCH, peerNodeId);
                csChannel.addDataListener(this);
                csChannel.addStateListener(this);
                BtLog.info("ChannelHandler", "initCSChannel end, success, role : wear");
                break;
            case 5002:
                csChannel = new CloudSyncChannel(wearableService, IMessageHub.DeviceType.PHONE, peerNodeId);
                csChannel.addDataListener(this);
                csChannel.addStateListener(this);
                BtLog.info("ChannelHandler", "initCSChannel end, success, role : mobile");
                break;
            default:
                BtLog.info("ChannelHandler", "initCSChannel end, failed, error role: "
                    + channelConfig.getRole());
                break;
        }
    }

    /**
     * Only the wear, mobile and iOS roles listen for adapter state, so a mock role waits for no
     * STATE_ON broadcast.
     */
    private void registerBluetoothReceiver() {
        BtLog.info("ChannelHandler", "registerBluetoothReceiver start");
        if (!channelConfig.isConnected()) {
            BtLog.info("ChannelHandler", "registerBluetoothReceiver end, failed, isBTEnabled: false");
            return;
        }

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        switch (channelConfig.getRole()) {
            case 5001:
            case 5002:
            case 5004:
                wearableService.registerReceiver(btStateReceiver, filter);
                BtLog.info("ChannelHandler", "registerBluetoothReceiver end, success, role: "
                    + channelConfig.getRole());
                break;
            default:
                BtLog.warn("ChannelHandler", "registerBluetoothReceiver end, failed, error role: "
                    + channelConfig.getRole());
                break;
        }
    }

    /**
     * stopBT calls this even when the receiver was never registered, so the exception path is the
     * normal one in that case.
     */
    private void unregisterBluetoothReceiver() {
        try {
            wearableService.unregisterReceiver(btStateReceiver);
        } catch (Exception e) {
            // 被多次unregister会crash，捕获掉，没有好的办法检测
        }
    }

    /**
     * Uses the same peer-id requirement as initCSChannel: without a known peer no network receiver
     * is registered, so a later network change does not re-run checkCS.
     */
    private void registerNetworkReceiver() {
        BtLog.info("ChannelHandler", "registerNetworkReceiver start");
        if (!channelConfig.isCsEnabled()) {
            BtLog.info("ChannelHandler", "registerNetworkReceiver end, failed, isCSEnabled: false");
            return;
        }

        String peerNodeId = NodeService.getInstance().getNodeId(channelConfig.getAddress());
        if (TextUtils.isEmpty(peerNodeId)) {
            BtLog.info("ChannelHandler", "registerNetworkReceiver end, failed, peerNodeId is empty");
            return;
        }

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        switch (channelConfig.getRole()) {
            case 5001:
            case 5002:
                wearableService.registerReceiver(networkReceiver, filter);
                BtLog.info("ChannelHandler", "registerNetworkReceiver end, success, role: "
                    + channelConfig.getRole());
                break;
            default:
                BtLog.info("ChannelHandler", "registerNetworkReceiver end, failed, error role: "
                    + channelConfig.getRole());
                break;
        }
    }

    /**
     * stopCS calls this whether or not startCS registered the receiver.
     */
    private void unregisterNetworkReceiver() {
        try {
            wearableService.unregisterReceiver(networkReceiver);
        } catch (Exception e) {
            // 被多次unregister会crash
        }
    }

    /**
     * 通过当前已连接的通道发送消息
     */
    public boolean send(Node2 targetNode, byte[] data) {
        BtLog.info("ChannelHandler", "send start");
        if (!initialized) {
            BtLog.info("ChannelHandler", "send end, failed, mIsInited: false");
            return false;
        }

        // getActiveChannel prefers a connected Bluetooth channel, so data goes over Bluetooth
        // whenever both links report connected; false comes back before init, with no connected
        // link, or when write refuses the data.
        Channel activeChannel = getActiveChannel();
        if (activeChannel == null) {
            BtLog.warn("ChannelHandler", "send end, failed, isConnected: true but channel: null");
            return false;
        }
        if (activeChannel.write(data, targetNode)) {
            BtLog.info("ChannelHandler", "send end, success, channel: " + activeChannel.getAddress());
            return true;
        }
        BtLog.info("ChannelHandler", "send end, failed, channel: " + activeChannel.getAddress());
        return false;
    }

    /**
     * 刷新当前已连接的通道
     */
    public boolean flush() {
        BtLog.info("ChannelHandler", "flush start");
        if (!initialized) {
            BtLog.info("ChannelHandler", "flush end, failed, mIsInited: false");
            return false;
        }

        Channel activeChannel = getActiveChannel();
        if (activeChannel == null) {
            BtLog.warn("ChannelHandler", "flush end, failed, isConnected: true but channel: null");
            return false;
        }
        // Nothing is written here: success only means the active channel reports isListening().
        if (activeChannel.isListening()) {
            BtLog.info("ChannelHandler", "flush end, success, channel: " + activeChannel.getAddress());
            return true;
        }
        BtLog.info("ChannelHandler", "flush end, failed, channel: " + activeChannel.getAddress());
        return false;
    }

    /**
     * Before init, channelConfig is null and null is returned. Example: with a cached
     * "illegal_device_id" and role 5002, the id is fetched again from DeviceIdUtil and cached;
     * with role 5003 nothing is fetched and the cached value, possibly null or the sentinel, comes
     * back.
     */
    public String getDeviceId() {
        if (!TextUtils.isEmpty(deviceId) && !TextUtils.equals(deviceId, "illegal_device_id")) {
            return deviceId;
        }
        if (channelConfig == null) {
            BtLog.info("ChannelHandler", "getDeviceId, not initialized yet");
            return null;
        }
        switch (channelConfig.getRole()) {
            case 5002:
                deviceId = DeviceIdUtil.getDeviceId(wearableService);
                break;
            case 5001:
            case 5004:
                deviceId = SharedWearInfoHelper.getWearDeviceId(wearableService);
                break;
            case 5003:
                break;
            default:
                BtLog.error("ChannelHandler", "getDeviceId, error role: " +
                    channelConfig.getRole());
                break;
        }
        return deviceId;
    }

    /**
     * 开启关闭蓝牙时，设备连接变化时调用
     *
     * @param config
     */
    public void setupBT(ConnectionConfiguration config) {
        if (!initialized) {
            BtLog.info("ChannelHandler", "setupBT, failed, mIsInited: false");
            return;
        }

        BtLog.info("ChannelHandler", "setupBT start, config:" + config);
        // updateFrom decides whether the change needs a full rebuild; the address is stored either
        // way, so the restart below and the plain enable path both see the new address.
        boolean shouldRestart = channelConfig.updateFrom(config);
        channelConfig.setAddress(config.getAddress());
        if (shouldRestart) {
            BtLog.info("ChannelHandler", "setupBT, needRestart:" + true
                    + ", send MSG_RESTART msg");
            // MSG_RESTART makes restart stop both links and rerun doInit on the handler thread;
            // the other branch only re-applies the stored Bluetooth flag.
            handler.obtainMessage(MSG_RESTART).sendToTarget();
        } else {
            BtLog.info("ChannelHandler", "setupBT, setBTEnabled, isEnabled: "
                    + channelConfig.isConnected());
            setBTEnabled(channelConfig.isConnected());
        }
        BtLog.info("ChannelHandler", "setupBT end, success");
    }

    public WearableService getWearableService() {
        return wearableService;
    }

    /**
     * Returns an empty string rather than null before init; after init the result is whatever
     * NodeService maps the stored address to.
     */
    public String getPeerId() {
        if (initialized) {
            return NodeService.getInstance().getNodeId(channelConfig.getAddress());
        } else {
            return "";
        }
    }

    /**
     * Runs on the caller's thread, not through the handler; only a channel that exists and whose
     * link is enabled receives the new id.
     */
    public void updatePeerId(String newPeerId) {
        BtLog.info("ChannelHandler", "updatePeerId start, peerId: " + newPeerId);
        if (btChannel != null && channelConfig.isConnected()) {
            btChannel.setMappedAddress(newPeerId);
        }
        if (csChannel != null && channelConfig.isCsEnabled()) {
            csChannel.updatePeerNodeId(newPeerId);
        }
        BtLog.info("ChannelHandler", "updatePeerId end, success");
    }

    public String getLocalAddress() {
        if (initialized) {
            return channelConfig.getAddress();
        } else {
            return "";
        }
    }

    /**
     * Asks the channels directly, so it can be true while peerConnected is still false because the
     * MSG_PEER_CONNECTED message has not run yet.
     */
    public boolean isConnected() {
        return null != getActiveChannel();
    }

    /**
     * Because getActiveChannel checks Bluetooth first, this is true only when Bluetooth is not
     * connected and the cloud-sync channel is.
     */
    public boolean isCSConnected() {
      Channel activeChannel = getActiveChannel();
      if (activeChannel == null) {
        return  false;
      }  else {
        return activeChannel instanceof CloudSyncChannel;
      }

    }

    /**
     * Example: with both channels connected the Bluetooth one is returned; with Bluetooth created
     * but not connected and cloud sync connected, cloud sync is returned; with neither connected,
     * null.
     */
    private Channel getActiveChannel() {
        if (null != btChannel && btChannel.isConnected()) {
            return btChannel;
        }
        if (null != csChannel && csChannel.isConnected()) {
            return csChannel;
        }
        return null;
    }

    /**
     * Returns a new snapshot of the stored settings each call, so changing it does not touch the
     * stored prefs.
     */
    public ConnectionConfiguration getBTConfiguration() {
        if (!initialized) {
            BtLog.info("ChannelHandler", "getBTConfiguration, failed, mIsInited: false");
            return null;
        }
        return new ConnectionConfiguration(
                channelConfig.getName(), channelConfig.getAddress(), channelConfig.getType(),
                channelConfig.getRole(), channelConfig.isConnected());
    }

    /**
     * Stores the flag, then drops any queued Bluetooth check, start or stop, including delayed
     * retries from onConnectError, and queues one MSG_CHECK that reads the new flag.
     * removeMessages matches msg.obj by identity, which works here because each ChannelType
     * constant is a single object.
     */
    public void setBTEnabled(boolean isEnabled) {
        if (!initialized) {
            return;
        }
        BtLog.info("ChannelHandler", "setBTEnabled, isBTEnabled: " + isEnabled);
        channelConfig.setConnected(isEnabled);
        if (isEnabled) {
            backoffTimer.reset();
        }
        // 之前有消息，先清除掉
        handler.removeMessages(MSG_CHECK, ChannelType.BT);
        // 之前有消息，先清除掉
        handler.removeMessages(MSG_START, ChannelType.BT);
        handler.removeMessages(MSG_STOP, ChannelType.BT);
        handler.obtainMessage(MSG_CHECK, ChannelType.BT).sendToTarget();
    }

    /**
     * 是否网络打开，支持tcp通道，但不一定连接上
     */
    public boolean isCSEnabled() {
        return channelConfig.isCsEnabled();
    }

    /**
     * Mirrors setBTEnabled for the cloud-sync link; on the wear role the flag is also written to
     * the global setting "cloudsync_opend" as 1 or 0.
     */
    public void setCSEnabled(boolean isEnabled) {
        if (!initialized) {
            return;
        }
        BtLog.info("ChannelHandler", "setCSEnabled, isCSEnabled: " + isEnabled);
        channelConfig.setCsEnabled(isEnabled);
        if (channelConfig.getRole() == 5001) {
            Settings.Global.putInt(wearableService.getContentResolver(),
                    "cloudsync_opend", isEnabled ? 1 : 0);
        }
        if (isEnabled) {
            backoffTimer.reset();
        }
        // 之前有消息，先清除掉
        handler.removeMessages(MSG_CHECK, ChannelType.CS);
        // 之前有消息，先清除掉
        handler.removeMessages(MSG_START, ChannelType.CS);
        handler.removeMessages(MSG_STOP, ChannelType.CS);
        handler.obtainMessage(MSG_CHECK, ChannelType.CS).sendToTarget();
    }

    /**
     * 重置CS连接
     */
    public void resetCS() {
        // Runs on the caller's thread and does nothing when no cloud-sync channel exists.
        if (csChannel != null) {
            csChannel.disconnect2();
        }
    }

    /**
     * Called from whichever thread the channel reads on; each listener gets the same array in list
     * order.
     */
    @Override
    public void onRead(byte[] data) {
        for (Channel.OnReadListener l : channelListeners) {
            l.onRead(data);
        }
    }

    @Override
    public void onStateChanged(Channel.State oldState, Channel.State newState, Channel channel) {
        BtLog.info("ChannelHandler", "onStateChange, old:" + oldState + " new:"
            + newState + " channel:" + channel.getAddress());

        switch (newState) {
            case STATE_CONNECTED:
                handler.obtainMessage(MSG_PEER_CONNECTED, channel).sendToTarget();
                break;
            case STATE_CONNECTING:
            case STATE_LISTEN:
                handler.obtainMessage(MSG_PEER_DISCONNECTED, channel).sendToTarget();
                break;
            case STATE_NONE:
                handler.obtainMessage(MSG_PEER_DISCONNECTED, channel).sendToTarget();
                // 蓝牙关闭，触发TCP启动
                if (!channelConfig.isConnected() && channel instanceof BluetoothPeer) {
                    BtLog.info("ChannelHandler", "onStateChange, checkCS, user disable BT");
                    checkCS();
                }
                break;
            case STATE_CONN_FAILED:
            case STATE_CONN_LOST:
                handler.obtainMessage(MSG_PEER_CONNECT_ERROR, channel).sendToTarget();
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing before init. Looper.quit drops messages not yet dispatched, so queued starts,
     * retries and notifications are lost; the stops and flag resets then run on the caller's
     * thread. The singleton itself is kept, so init can run again.
     */
    public void destroy() {
        if (!initialized) {
            return;
        }
        handler.getLooper().quit();
        // A message still running there (a restart's doInit) would set the channels and the
        // tracker up again after the stops below, so it is waited for.
        Thread handlerThread = handler.getLooper().getThread();
        if (handlerThread != Thread.currentThread()) {
            try {
                handlerThread.join(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        stopBT();
        stopCS();
        peerConnected = false;
        connectedChannel = null;
        initialized = false;
        MmsTracker.getInstance().release();
    }

    /**
     * Prints only channels that exist. Labels map to getters as written: channelName to
     * getAddress, peerNodeName to getName, peerNodeId to getMappedAddress or getPeerNodeId, and
     * peerNodeAddress to getId.
     */
    public void dump(PrintWriter writer) {
        writer.println("Channel state:");
        if (btChannel != null) {
            writer.print("BT state:  ");
            writer.print("channelName: ");
            writer.print(btChannel.getAddress());
            writer.print(", isConnected: ");
            writer.print(btChannel.isConnected());
            writer.print(", peerNodeName: ");
            writer.print(btChannel.getName());
            writer.print(", peerNodeId: ");
            writer.print(btChannel.getMappedAddress());
            writer.print(", peerNodeAddress: ");
            writer.print(btChannel.getId());
            writer.println();
        }
        if (csChannel != null) {
            writer.print("CS state: ");
            writer.print("channelName: ");
            writer.print(csChannel.getAddress());
            writer.print(", isConnected: ");
            writer.print(csChannel.isConnected());
            writer.print(", peerNodeName: ");
            writer.print(csChannel.getName());
            writer.print(", peerNodeId: ");
            writer.print(csChannel.getPeerNodeId());
            writer.print(", peerNodeAddress: ");
            writer.print(csChannel.getId());
            writer.println();
        }
    }

    /////////////////////// Inner class /////////////////////////////

    enum ChannelType {
        BT,
        CS
    }

    /**
     * MSG_CHECK re-reads the prefs and turns into MSG_START or MSG_STOP; the peer codes come from
     * onStateChanged, and the two notify codes carry listener notification as separate messages so
     * a pending one can be cancelled.
     */
    private static final int MSG_CHECK = 1;
    private static final int MSG_START = 2;
    private static final int MSG_STOP = 3;
    private static final int MSG_RESTART = 4;
    private static final int MSG_PEER_CONNECTED = 5;
    private static final int MSG_PEER_DISCONNECTED = 6;
    private static final int MSG_PEER_CONNECT_ERROR = 7;
    private static final int MSG_NOTIFY_PEER_CONNECTED = 8;
    private static final int MSG_NOTIFY_PEER_DISCONNECTED = 9;

    /**
     * Dispatch for MSG_STOP; both branches run on the handler thread.
     */
    private void stopChannel(ChannelType type) {
        switch (type) {
            case BT:
                stopBT();
                break;
            case CS:
                stopCS();
                break;
        }
    }

    /**
     * The receiver is removed before the null check because startBT can register it while no
     * channel exists yet, when the adapter is off.
     */
    private void stopBT() {
        BtLog.info("ChannelHandler", "stopBT start");
        // 手动停掉需要取消监听
        unregisterBluetoothReceiver();
        if (btChannel == null) {
            BtLog.info("ChannelHandler", "stopBT end, success, mBTChannel is null");
            return;
        }

        btChannel.connect();
        // Detaching this object before dropping the reference keeps later callbacks from that
        // channel object from reaching onRead and onStateChanged.
        btChannel.removeDataListener(this);
        btChannel.removeStateListener(this);
        btChannel = null;
        BtLog.info("ChannelHandler", "stopBT end ,success");
    }

    /**
     * Same order as stopBT: the network receiver may have been registered while no channel
     * existed.
     */
    private void stopCS() {
        BtLog.info("ChannelHandler", "stopCS start");
        unregisterNetworkReceiver();
        if (csChannel == null) {
            BtLog.info("ChannelHandler", "stopCS end, success, mCSChannel is null");
            return;
        }

        csChannel.connect();
        csChannel.removeDataListener(this);
        csChannel.removeStateListener(this);
        csChannel = null;
        BtLog.info("ChannelHandler", "stopCS end ,success");
    }


    /**
     * Dispatch for MSG_START; both branches run on the handler thread.
     */
    private void startChannel(ChannelType type) {
        switch (type) {
            case BT:
                startBT();
                break;
            case CS:
                startCS();
                break;
            default:
                break;
        }

    }

    /**
     * Checks run in order: not wanted leads to a stop; an already accepted Bluetooth peer means
     * nothing to do; adapter off registers the state receiver and waits for STATE_ON; otherwise
     * the channel is built, or reused, and then prepared with the stored address as its name.
     */
    private void startBT() {
        BtLog.info("ChannelHandler", "startBT start");
        if (!channelConfig.isConnected()) {
            BtLog.warn("ChannelHandler", "startBT end, failed, stopBT, isBTEnabled: false");
            stopBT();
            return;
        }
        if (peerConnected && connectedChannel != null &&
                connectedChannel instanceof BluetoothPeer) {
            BtLog.info("ChannelHandler", "startBT end, success, do nothing, mIsPeerConnected: "
                + peerConnected + ", mConnectedChannel: " + connectedChannel.getAddress());
            return;
        }
        if (!getBluetoothAdapter().isEnabled()) {
            registerBluetoothReceiver();
            BtLog.info("ChannelHandler", "startBT end, failed, BluetoothAdapter.isEnabled: false");
            return;
        }

        BtLog.info("ChannelHandler", "startBT, initBTChannel");
        initBTChannel();
        if (btChannel == null) {
            BtLog.warn("ChannelHandler", "startBT end, failed, mBTChannel is null after initBTChannel");
            return;
        }
        BtLog.info("ChannelHandler", "startBT, start and connect");
        btChannel.disconnect();
        btChannel.setName(channelConfig.getAddress());
        BtLog.info("ChannelHandler", "startBT end, success");
    }

    private void startCS() {
        BtLog.info("ChannelHandler", "startCS start");
        if (!channelConfig.isCsEnabled()) {
            BtLog.warn("ChannelHandler", "startCS end, failed, stopCS, isCSEnabled: false");
            stopCS();
            return;
        }
        // isConnected covers both links, so the cloud-sync channel is not started while a
        // connected Bluetooth channel exists.
        if (isConnected()) {
            BtLog.info("ChannelHandler", "startCS end, success, do nothing, isConnected: true");
            return;
        }
        // With no network, a connectivity receiver is registered so a later network change re-runs
        // checkCS.
        if (!NetworkUtils.isNetworkAvailable(wearableService)) {
            registerNetworkReceiver();
            BtLog.info("ChannelHandler", "startCS end, failed, network unavailable");
            return;
        }

        BtLog.info("ChannelHandler", "startCS, initCSChannel");
        initCSChannel();
        if (csChannel == null) {
            BtLog.warn("ChannelHandler", "startCS end, failed, mCSChannel is null after initCSChannel");
            return;
        }

        // initCSChannel returns early for an existing channel without checking the peer id, so on
        // that path this is the first check; configure then gets the current peer id, name and
        // address before the channel is set going.
        String peerNodeId = NodeService.getInstance().getNodeId(channelConfig.getAddress());
        String peerNodeName = NodeService.getInstance().getNodeName(channelConfig.getAddress());
        if (TextUtils.isEmpty(peerNodeId)) {
            BtLog.info("ChannelHandler", "startCS end, failed, peerNodeId is empty");
            return;
        }
        BtLog.info("ChannelHandler", "startCS, updatePeerNodeInfo");

        csChannel.configure(peerNodeId, peerNodeName, channelConfig.getAddress());
        BtLog.info("ChannelHandler", "startCS, start and connect");
        csChannel.disconnect();
        csChannel.setName(channelConfig.getAddress());
        BtLog.info("ChannelHandler", "startCS end, success");
    }


    /**
     * Runs on the handler thread for MSG_RESTART. Both links must be stopped first because the
     * init methods keep an existing channel, so doInit would otherwise reuse channels built for
     * the old role or address.
     */
    private void restart() {
        BtLog.info("ChannelHandler", "restart start");
        BtLog.info("ChannelHandler", "restart, stopBT");
        stopBT();
        BtLog.info("ChannelHandler", "restart, stopCS");
        stopCS();
        BtLog.info("ChannelHandler", "restart, DeviceInfoUploader.stop()");
        BtLog.info("ChannelHandler", "restart, doInit");
        doInit();
        BtLog.info("ChannelHandler", "restart end");
    }

    /**
     * 当蓝牙或CS连接上
     *
     * @param channel
     */
    private void onPeerConnected(Channel channel) {
        BtLog.info("ChannelHandler", "onPeerConnected, mIsPeerConnected:" + peerConnected
            + ", mConnectedChannel:" + (connectedChannel == null ? "null"
            : connectedChannel.getAddress()) + " channel:" + channel.getAddress());
        backoffTimer.reset();

        /*
         * 当连接建立时，比较当前的新连接和状态
         * 1. 没有连接状态时，直接更新
         * 2. BT 状态监听， CS 停止
         * 3. CS 状态监听， BT 状态保留
         */
        if (!peerConnected) {
            BtLog.info("ChannelHandler", "onPeerConnected, updateConnectedChannel, previous"
                    + " mIsPeerConnected:" + peerConnected + ", channel:" + channel.getAddress());
            // 断开CS，留着BT
            if (channel instanceof BluetoothPeer) {
                BtLog.info("ChannelHandler", "onPeerConnected, stopCS, previous mIsPeerConnected: "
                        + peerConnected + ", now mIsPeerConnected: true, channel: " +
                    channel.getAddress());
                stopCS();
            }
            updateConnectedChannel(channel, true);
        } else if (connectedChannel instanceof BluetoothPeer && channel instanceof CloudSyncChannel) {
            // 已连上蓝牙，停止TCP
            BtLog.info("ChannelHandler", "onPeerConnected, stopCS, previous channel: "
                    + connectedChannel.getAddress() + " now channel: " + channel.getAddress());
            stopCS();
        } else if (connectedChannel instanceof CloudSyncChannel && channel instanceof BluetoothPeer) {
            // 已连上TCP，蓝牙又连上，切换到蓝牙
            BtLog.info("ChannelHandler", "onPeerConnected, stopCS and notify, previous: " +
                    connectedChannel.getAddress() + " new: " + channel.getAddress());
            updateConnectedChannel(channel, false);
            stopCS();
        } else {
            BtLog.error("ChannelHandler", "onPeerConnected, bad logic, previous connected:"
                    + connectedChannel.getAddress() + ", now connected:" + channel.getAddress());
        }
    }

    /**
     * 刷新当前连接对象
     *
     * @param channel 当前连接的通道
     * @param notify  是否发送同步开始请求
     */
    private void updateConnectedChannel(Channel channel, boolean notify) {
        // Records whether a peer was already accepted before this call; that value decides below
        // whether a connected notification is still needed.
        boolean previousPeerConnected = peerConnected;
        peerConnected = true;
        connectedChannel = channel;
        // 更新连接地址和名字
        if (channel instanceof BluetoothPeer && !TextUtils.isEmpty(channel.getId())) {
            channelConfig.setName(channel.getName());
            channelConfig.setAddress(channel.getId());
        }
        NodeService.getInstance().sendConnectRequest();
        // Runs on the handler thread, so other queued messages wait until it returns.
        NodeService.getInstance().waitForNode(2000);
        // A disconnect notice still queued for this channel means the peer dropped and came back
        // before listeners heard of it; all such queued notices are then removed. Example:
        // onPeerDisconnected cleared peerConnected and queued a notice, then this runs with
        // previousPeerConnected false, so the notice is dropped and a connected notice is still
        // posted; the connected notice is skipped only when a notice was pending and a peer was
        // already accepted.
        boolean justReconnected = handler.hasMessages(MSG_NOTIFY_PEER_DISCONNECTED, channel);
        if (justReconnected) {
            handler.removeMessages(MSG_NOTIFY_PEER_DISCONNECTED);
            BtLog.info("ChannelHandler", "updateConnectedChannel, disconnected and reconnected just happened");
        }
        if (!justReconnected || !previousPeerConnected) {
            handler.obtainMessage(MSG_NOTIFY_PEER_CONNECTED, channel).sendToTarget();
        }
        if (notify) {
            SyncDataTransport.getInstance().sendSyncStartRequest();
        }
    }

    /**
     * The id and name come from NodeService by the stored address; when no name is known, the
     * Bluetooth adapter's device record for that address supplies one.
     */
    private NodeHolder buildNodeHolder(boolean isSecure) {
        String id = NodeService.getInstance().resolveNodeId(getLocalAddress());
        String name = NodeService.getInstance().getNodeName(getLocalAddress());
        if (TextUtils.isEmpty(name)) {
            BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(getLocalAddress());
            if (device != null) {
                name = device.getName();
            }
        }
        return new NodeHolder(id, name, isSecure);
    }

    /**
     * Stores the node under the stored address first, so lookups by address find it while
     * in-process listeners and then each app are told.
     */
    private void notifyPeerConnected(Channel channel) {
        NodeHolder node = buildNodeHolder(channel.isSecure());
        NodeService.getInstance().putNode(node, channelConfig.getAddress());
        BtLog.info("ChannelHandler", "notifyPeerConnected, node:" + node);
        notifyListenersConnected(node);
        broadcastNodeChange(node, true);
    }

    private void notifyListenersConnected(Node2 node) {
        for (NodeApi.PeerListener nodeListener : MmsHost.nodeListeners) {
            nodeListener.onPeerConnected(node);
        }
    }

    /**
     * One intent per installed app, limited to that app's package, wrapped in a connected or
     * disconnected event and queued through the service.
     */
    private void broadcastNodeChange(NodeHolder node, boolean connected) {
        for (AppKey appKey : WearableService.getAllAppsOf(wearableService)) {
            Intent intent = new Intent("com.torsazo.android.wearable.NODE_CHANGED").setPackage(appKey.packageName);
            WearableEvent wearableEvent = connected ?
                    new PeerConnectedEvent(node, intent) :
                    new PeerDisconnectedEvent(node, intent);
            wearableService.queueEventAndNotify(wearableService, appKey, wearableEvent);
        }
    }

    /**
     * Removes the node by the channel's id, then tells in-process listeners and each app, in that
     * order.
     */
    private void notifyPeerDisconnected(Channel channel) {
      NodeHolder node = buildNodeHolder(channel.isSecure());
        BtLog.info("ChannelHandler", "notifyPeerDisconnected, node: " + node);
        NodeService.getInstance().removeNode(channel.getId());
        notifyListenersDisconnected(node);
        broadcastNodeChange(node, false);
    }

    /**
     * Only a loss of the accepted link matters; a drop of the other link while one is accepted is
     * ignored in either pairing. Even a mismatched channel of the same kind clears the state after
     * the error log.
     */
    private void onPeerDisconnected(Channel channel) {
        if (!peerConnected) {
            BtLog.info("ChannelHandler", "onPeerDisconnected, do nothing, mIsPeerConnected:false");
            return;
        }
        // 连着蓝牙，TCP通道断开后什么也不处理，任其自由，而且不需要发NotifyDisconnected对象，因为没有通知过Connected对象
        if (connectedChannel instanceof BluetoothPeer && channel instanceof CloudSyncChannel) {
            BtLog.info("ChannelHandler", "onPeerDisconnected, do nothing, previous connected:"
                    + connectedChannel.getAddress() + " now disconnected:" + channel.getAddress());
            return;
        }
        if (connectedChannel instanceof CloudSyncChannel && channel instanceof BluetoothPeer) {
            BtLog.info("ChannelHandler", "onPeerDisconnected, do nothing, previous connected:"
                    + connectedChannel.getAddress() + " now disconnected:" + channel.getAddress());
            return;
        }
        if (channel != connectedChannel) {
            BtLog.error("ChannelHandler", "onPeerDisconnected, bad logic, previous connected:"
                    + connectedChannel.getAddress() + ", now disconnected:" + channel.getAddress());
        }
        // 只需要处理断开的为当前连接对象，不管是BT还是TCP
        peerConnected = false;
        connectedChannel = null;
        BtLog.info("ChannelHandler", "onPeerDisconnected, send MSG_NOTIFY_PEER_DISCONNECTED msg");
        // Posted rather than run at once, so a reconnect handled first can cancel it in
        // updateConnectedChannel.
        handler.sendMessage(handler.obtainMessage(MSG_NOTIFY_PEER_DISCONNECTED, channel));
    }

    private void notifyListenersDisconnected(Node2 mNode) {
        for (NodeApi.PeerListener nodeListener : MmsHost.nodeListeners) {
            nodeListener.onPeerDisconnected(mNode);
        }
    }

    /**
     * onPeerDisconnected runs first so the flags reflect the loss. If the failing link was the
     * accepted one, peerConnected is now false and both links are rechecked after the same delay;
     * the other two branches are reached only in the mixed pairings that onPeerDisconnected leaves
     * alone. A delay is taken from the backoff even when no retry is scheduled.
     */
    private void onConnectError(Channel channel) {
        BtLog.info("ChannelHandler", "onConnectError, channel: " + channel.getAddress());

        // 先断开
        onPeerDisconnected(channel);
        int delay = backoffTimer.nextDelay();
        if (!peerConnected) {
            // 都没有连接成功，两个通道都恢复
            handler.sendMessageDelayed(handler.obtainMessage(MSG_CHECK, ChannelType.BT), delay);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_CHECK, ChannelType.CS), delay);
        } else if (connectedChannel instanceof BluetoothPeer && channel instanceof CloudSyncChannel) {
            // 1. BT连接上了， TCP报错，不做恢复，等待BT断开，触发恢复
            stopCS();
        } else if (connectedChannel instanceof CloudSyncChannel && channel instanceof BluetoothPeer) {
            // 2. TCP已经连上，BT报错，将BT恢复
            handler.sendMessageDelayed(handler.obtainMessage(MSG_CHECK, ChannelType.BT), delay);
        }
    }

    /**
     * Runs every message on the single ChannelHandler thread and holds the ChannelHandler monitor
     * for each dispatch, so only one of these transitions runs at a time.
     */
    class MessageHandler extends android.os.Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            synchronized (ChannelHandler.this) {
                switch (msg.what) {
                    case MSG_CHECK:
                        BtLog.info("ChannelHandler", "handleMessage, MSG_CHECK, channelType: "
                                + ((ChannelType) msg.obj).name());
                        // Compared by identity, which holds because each ChannelType constant is a
                        // single object.
                        if (ChannelType.BT == msg.obj) {
                            checkBT();
                        } else if (ChannelType.CS == msg.obj) {
                            checkCS();
                        } else {
                            BtLog.error("ChannelHandler", "handleMessage, MSG_CHECK, wrong ChannelType");
                        }
                        break;
                    case MSG_START:
                        BtLog.info("ChannelHandler", "handleMessage, MSG_START");
                        startChannel((ChannelType) msg.obj);
                        break;
                    case MSG_STOP:
                        BtLog.info("ChannelHandler", "handleMessage, MSG_STOP");
                        stopChannel((ChannelType) msg.obj);
                        break;
                    case MSG_RESTART:
                        BtLog.info("ChannelHandler", "handleMessage, MSG_RESTART");
                        restart();
                        break;
                    case MSG_PEER_CONNECTED:
                        BtLog.info("ChannelHandler", "handleMessage, MSG_PEER_CONNECTED");
                        onPeerConnected((Channel) msg.obj);
                        break;
                    case MSG_PEER_DISCONNECTED:
                        BtLog.info("ChannelHandler", "handleMessage, MSG_PEER_DISCONNECTED");
                        onPeerDisconnected((Channel) msg.obj);
                        break;
                    case MSG_PEER_CONNECT_ERROR:
                        BtLog.info("ChannelHandler", "handleMessage, MSG_PEER_CONNECT_ERROR");
                        onConnectError((Channel) msg.obj);
                        break;
                    case MSG_NOTIFY_PEER_CONNECTED:
                        BtLog.info("ChannelHandler", "handleMessage, MSG_NOTIFY_PEER_CONNECTED");
                        notifyPeerConnected((Channel) msg.obj);
                        break;
                    case MSG_NOTIFY_PEER_DISCONNECTED:
                        BtLog.info("ChannelHandler", "handleMessage, MSG_NOTIFY_PEER_DISCONNECTED");
                        notifyPeerDisconnected((Channel) msg.obj);
                        break;
                    default:
                        BtLog.error("ChannelHandler", "handleMessage, unknown message: " + msg);
                        break;
                }
            }
        }
    }
}
