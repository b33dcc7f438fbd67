/*
 * Stands in for a Bluetooth link between two apps on the same device by exchanging broadcasts that
 * only holders of MOCK_PERMISSION can send or receive. disconnect() picks the send and receive
 * actions according to whether the hosting service is a MockWearableService, registers a receiver,
 * and starts a thread that sends "connect" until the peer answers "response". An incoming
 * "connect" marks the link connected and sends a reply, and an incoming "content" payload goes to
 * onRead unless it decodes to a "stop-remote" record. write() sends payloads as "content" extras,
 * except that a "stop" record marks the link lost through connect(). The started and
 * remoteConnected flags carry state between these calls.
 */
package speech.sdk;

import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.torsazo.android.node.Channel;
import com.torsazo.android.node.bluetooth.BtVar;

import speech.sdk.MmsProto.Record;
import speech.sdk.MmsProto.Settings2;

/**
 * 本地蓝牙测试transport，通过广播在同一设备上代替真实的蓝牙transport。
 */
public class BluetoothLocalTransport extends BluetoothPeer {

    /** Held only by apps signed with this app's key, so only they send and hear the mock messages. */
    private static final String MOCK_PERMISSION = "com.torsazo.android.node.bluetooth.permission.MOCK_MSG";

    /**
     * Created at most once, and its loop ends once remoteConnected becomes true.
     */
    private Thread       broadcastThread  = null;

    /**
     * Set by the first disconnect() call while holding the object lock, so later calls take the
     * delayed reconnect branch and do not register a second receiver.
     */
    private boolean      started          = false;

    private String       receiveAction;

    private String       sendAction;

    private BroadcastReceiver receiver;

    /**
     * Volatile because onReceive writes it and the polling thread's loop reads it.
     */
    private volatile boolean remoteConnected  = false;

    @Override
    public void connect() {
        AppLog.debug(BtVar.TAG, "stop local transport.");
        this.updateState(Channel.State.STATE_CONN_LOST);
    }

    private void sendBytes(String key, byte[] value) {
        Context context = ChannelHandler.getInstance().getWearableService();
        // Each broadcast carries one extra, keyed "type" for handshake messages or "content" for
        // data, and the receiver branches on whether "type" is present.
        Intent intent = new Intent(sendAction);
        Bundle bundle = new Bundle();
        bundle.putByteArray(key, value);
        intent.putExtras(bundle);
        context.sendBroadcast(intent, MOCK_PERMISSION);
        AppLog.debug(BtVar.TAG, "send " + bundle + " from " + context + " to " + sendAction);
    }

    private void sendString(String key, String value) {
        // Encoded with the platform default charset, and onReceive decodes it the same way.
        sendBytes(key, value.getBytes());
    }

    @Override
    public void disconnect() {
        synchronized (this) {
            AppLog.debug(BtVar.TAG, "start local transport.");
            if (!started) {
                // 这里是一个无效的Address。但正常情况下不用。
                this.setMappedAddress("mockNode");
                started = true;
                Context context = ChannelHandler.getInstance().getWearableService();
                // Example: inside MockWearableService this side listens on MOCK_MOBILE_MSG and
                // sends on MOCK_WEARABLE_MSG; the other app swaps the two, so each side's
                // sendAction is the other's receiveAction.
                if (context instanceof MockWearableService) {
                    receiveAction = "com.torsazo.android.node.bluetooth.MOCK_MOBILE_MSG";
                    sendAction = "com.torsazo.android.node.bluetooth.MOCK_WEARABLE_MSG";
                } else {
                    receiveAction = "com.torsazo.android.node.bluetooth.MOCK_WEARABLE_MSG";
                    sendAction = "com.torsazo.android.node.bluetooth.MOCK_MOBILE_MSG";
                }
                AppLog.debug(BtVar.TAG, "build bluetooth local transport, action = " + receiveAction
                        + ", context = " + context);
                this.updateState(Channel.State.STATE_LISTEN);

                receiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Bundle bundle = intent.getExtras();
                        AppLog.debug(BtVar.TAG, context + " receive " + bundle + " from " + receiveAction);
                        if (bundle.containsKey("type")) {
                            String value = new String(bundle.getByteArray("type"));
                            if ("connect".equals(value)) {
                                // The peer repeats "connect" until it gets a reply, so this check
                                // keeps repeated messages from changing the state again or sending
                                // further replies after the first.
                                if (state != Channel.State.STATE_CONNECTED) {
                                    updateState(Channel.State.STATE_CONNECTED);
                                    AppLog.debug(BtVar.TAG, "local bluetooth transport " +
                                            context + " connected.");
                                    sendString("type", "response");
                                }
                            } else if ("response".equals(value)) {
                                // Ends this side's polling loop.
                                remoteConnected = true;
                            }
                        } else {
                            byte[] data = bundle.getByteArray("content");
                            boolean stop = false;
                            // Parse failures are ignored, so any payload that is not a mode-1
                            // Settings2 record reaches onRead unchanged.
                            try {
                              Settings2 settings = Settings2.parseFrom(data);
                              if (settings.getMode() == 1) {
                                Record record = Record.parseFrom(settings.getPayload());
                                if (record.page != null) {
                                  String command = new String(record.page.getHash());
                                  if ("stop-remote".equals(command)) {
                                    stop = true;
                                  }
                                }
                              }
                            } catch (Exception e) {
                            }
                            if (stop) {
                              AppLog.info(BtVar.TAG, "stop by remote command.");
                              // The payload is dropped, and the link is marked lost.
                              connect();
                            } else {
                              onRead(data);
                            }

                        }
                    }
                };
                IntentFilter intentFilter = new IntentFilter(receiveAction);
                // With a null handler, onReceive runs on the context's main thread.
                context.registerReceiver(receiver, intentFilter, MOCK_PERMISSION, null);
                if (broadcastThread == null) {
                    broadcastThread = new Thread(receiveAction + " broadcast thread") {
                        @Override
                        public void run() {
                            // 每隔5秒发送一次connect，直到对端回复response
                            while (!remoteConnected) {
                                sendString("type", "connect");
                                try {
                                    // Sends every 5000 ms; an interrupt only shortens one wait,
                                    // and the loop keeps running.
                                    sleep(5000);
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    };
                    broadcastThread.start();
                }
            } else {
                // 如果之前已经启动，延迟后直接恢复connect状态。
                AppLog.debug(BtVar.TAG, "start(), reconnect start.");
                // Marks the link connected after 5 seconds without a new handshake with the peer.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(5000);
                        } catch (InterruptedException e) {
                        }
                        AppLog.debug(BtVar.TAG, "start(), reconnect finished.");
                        updateState(Channel.State.STATE_CONNECTED);
                    }
                }.start();
                AppLog.debug(BtVar.TAG, "start(), reconnect running.");
            }
        }
    }

    @Override
    public boolean write(byte[] data, Node2 mobileNode) {
        boolean stop = false;
        if (!isConnected()) {
            // While not connected, nothing is sent and the caller gets false.
            return false;
        }
        try {
          Settings2 settings = Settings2.parseFrom(data);
          if (settings.getMode() == 1) {
            Record record = Record.parseFrom(settings.getPayload());
            if (record.page != null) {
              String command = new String(record.page.getHash());
              // "stop" is checked on outgoing data, while "stop-remote" is checked on incoming
              // data.
              if ("stop".equals(command)) {
                stop = true;
              }
            }
          }
        } catch (Exception e) {
        }
        if (!stop) {
          sendBytes("content", data);
          return true;
        } else {
          AppLog.info(BtVar.TAG, "stop by command.");
          connect();
          // The "stop" payload itself is never sent to the peer.
          return false;
        }
    }

    @Override
    public void onSocketConnected(BluetoothSocket socket, BtVar.BtSocketType type) {
    }

    @Override
    public void setName(String name) {
    }

    @Override
    public String getAddress() {
        // A fixed value that does not follow the "mockNode" address set in disconnect().
        return "BLT";
    }

    @Override
    public boolean isListening() {
      return true;
    }
}
