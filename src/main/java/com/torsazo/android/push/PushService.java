/*
 * Runs a background Android service that takes in push messages from a message hub subscription
 * and from a paired device, then either stores and forwards them or delivers them to the target
 * app. Every listener callback parses its input on the calling thread and posts the result to one
 * HandlerThread, so processing, forwarding, acknowledgment handling and server registration run
 * one after another on that thread. On a phone, messages flagged needForward are saved to
 * MessageStore, sent over the forward request path, and deleted only when the peer's
 * acknowledgment with the same id arrives. Other messages pass expiry, target-user and
 * duplicate-id checks before reaching the app's PushLSConnection and any live PushServiceStub. A
 * register/unregister pass posts pending user state changes to a server and reschedules itself.
 */
package com.torsazo.android.push;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.torsazo.android.common.MmsHost;
import com.torsazo.mqtt.messagehub.IMessageHub;
import com.torsazo.wear.ble.BleServiceClient;
import com.torsazo.wear.info.SharedWearInfoHelper;
import com.torsazo.wear.util.WatchInfoUtils;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import speech.sdk.AppKey;
import speech.sdk.BtLog;
import speech.sdk.ChannelHandler;
import speech.sdk.DeviceIdUtil;
import speech.sdk.DeviceInfoUploader;
import speech.sdk.ForwardProto;
import speech.sdk.HttpUtils;
import speech.sdk.MessageApi;
import speech.sdk.MessageDispatcher2;
import speech.sdk.MessageHubHolder;
import speech.sdk.MessageStore;
import speech.sdk.MessageEvent;
import speech.sdk.Node2;
import speech.sdk.NodeApi;
import speech.sdk.NetworkUtil;
import speech.sdk.NetworkUtils;
import speech.sdk.PushLSConnection;
import speech.sdk.PushMessageIdStore;
import speech.sdk.PushProto;
import speech.sdk.PushServiceBroker;
import speech.sdk.PushServiceStub;
import speech.sdk.PushTracker;
import speech.sdk.PushUser;
import speech.sdk.RegisterProto;
import speech.sdk.SignatureDigests;
import speech.sdk.Ticker;

/**
 * One instance receives hub, Bluetooth companion, message API and peer events; each listener is
 * registered in onCreate and removed again in onDestroy.
 */
public class PushService extends Service implements IMessageHub.ConnectionListener,
  IMessageHub.ProcessListener, BleServiceClient.BleListener,
  MessageApi.MessageListener,
  NodeApi.PeerListener {

  /**
   * Weak references to bound stubs, keyed by app key; notifyListeners reads this map to push
   * content to a stub that is still alive. Hashtable synchronizes each single get or put, since
   * other code can fill the map through getServiceStubs.
   */
  private static final Map<AppKey, WeakReference<PushServiceStub>> serviceStubs = new Hashtable<>();

  // Whether the network is connected now
  private boolean networkConnected;

  /**
   * Created in onCreate and closed in onDestroy; at startup it tells whether the companion is
   * already connected.
   */
  private BleServiceClient bleClient;

  /**
   * Runs on the "PushService" HandlerThread, so all MSG_ work executes in order on one thread; its
   * looper is also handed to each PushLSConnection.
   */
  private Handler handler;

  /**
   * Registered for CONNECTIVITY_ACTION in onCreate and unregistered in onDestroy; the two calls
   * must stay paired.
   */
  private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

  /**
   * How long notified message ids are kept to skip duplicates
   */
  private final static long retentionMillis = TimeUnit.DAYS.toMillis(7);

  // Retry policy
  private final Ticker retryPolicy = new Ticker(1 * 60 * 1000, 5 * 60 * 1000,
          30 * 60 * 1000);

  /**
   * One PushLSConnection per app key, created on first delivery in notifyListeners and reused
   * afterwards.
   */
  private static final Map<AppKey, PushLSConnection> notifiers = new Hashtable<>();


  /**
   * Returns the live map itself, so entries other code puts here are seen by notifyListeners.
   */
  public static Map<AppKey, WeakReference<PushServiceStub>> getServiceStubs() {
    return serviceStubs;
  }

  @Override
  public void onCreate() {
    // Both maps are static and outlive a single service instance, so they are emptied before this
    // instance starts using them.
    serviceStubs.clear();
    notifiers.clear();

    // The handler must exist before any listener is registered, because every callback posts
    // straight to it.
    HandlerThread handlerThread = new HandlerThread("PushService");
    handlerThread.start();
    handler = new MessageHandler(handlerThread.getLooper());

    MmsHost.messageListeners.put("/mms/push/forward_req", this);
    MmsHost.messageListeners.put("/mms/push/forward_ack", this);

    MessageHubHolder.getMessageHub().addListener((IMessageHub.ConnectionListener) this);
    MessageHubHolder.getMessageHub().addListener((IMessageHub.ProcessListener) this);
    // Covers a hub that connected before this listener was added; later connections post the
    // subscribe from onConnectSuccess.
    if (MessageHubHolder.getMessageHub().isConnected()) {
      handler.sendEmptyMessage(MSG_SUBSCRIBE);
    }

    if (NetworkUtils.isNetworkConnected(this)) {
      // Starts the first register/unregister pass now; later passes come from the connectivity
      // receiver or from the pass rescheduling itself.
      handler.sendEmptyMessage(MSG_SEND_REGISTER_UNREGISTER);
    }
    registerConnectivityReceiver();
    // The returned store is discarded; the call only creates the singleton early.
    MessageStore.getInstance(this);

    MmsHost.nodeListeners.add(this);

    bleClient = new BleServiceClient(this);
    bleClient.addListener(this);

    // PushTracker is told the current online, hub and companion states here, because the listeners
    // only report later changes.
    if (NetworkUtil.isMobileOrWifiConnected(this)) {
      PushTracker.getInstance().onOnline();
    }
    if (MessageHubHolder.getMessageHub().isConnected()) {
      PushTracker.getInstance().onLongConnConnect();
    }
    if (bleClient.isCompanionConnected()) {
      PushTracker.getInstance().onBTConnect();
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // A new broker wraps this service on each bind.
    return (new PushServiceBroker(this)).asBinder();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    bleClient.removeListener(this);
    bleClient.close();

    MmsHost.nodeListeners.remove(this);

    unregisterConnectivityReceiver();

    MessageHubHolder.getMessageHub().removeListener((IMessageHub.ConnectionListener) this);
    MessageHubHolder.getMessageHub().removeListener((IMessageHub.ProcessListener) this);

    MmsHost.messageListeners.remove("/mms/push/forward_req");
    MmsHost.messageListeners.remove("/mms/push/forward_ack");

    // Quitting the looper after the listeners are removed drops any pending work, including
    // delayed subscribe and register retries.
    handler.getLooper().quit();

    DeviceInfoUploader.getInstance().stop();
    serviceStubs.clear();
    notifiers.clear();
  }

  // MessageHub listener start
  @Override
  public void onConnectSuccess() {
    BtLog.i(TAG, "onConnectSuccess");
    // Resubscribes on every successful hub connection.
    handler.sendEmptyMessage(MSG_SUBSCRIBE);
    PushTracker.getInstance().onLongConnConnect();
  }

  @Override
  public void onConnectFail() {
    BtLog.i(TAG, "onConnectFail");
  }

  @Override
  public void onConnectLost() {
    BtLog.i(TAG, "onConnectLost");
    PushTracker.getInstance().onLongConnDisconnect();

  }

  /**
   * @see { com.torsazo.mqtt.messagehub.IMessageHub.ProcessListener.onProcess(String,
   *      String, byte[])}
   */
  @Override
  public void onProcess(String path, String payloadId, byte[] data) {

    try {
      PushProto.PushMessage message = PushProto.PushMessage
              .parseFrom(data);

      BtLog.i(TAG, "onProcess, send MSG_PROCESS message, message"
              + message);

      handler.obtainMessage(PushService.MSG_PROCESS, message).sendToTarget();
    } catch (InvalidProtocolBufferNanoException e) {
      BtLog.i(TAG, "onProcess, invalid protocol", e);
    }
  }

  // MessageHub listener end

  // BleServiceClient.BleListener start

  @Override
  public void onCompanionConnected() {
    PushTracker.getInstance().onBTConnect();
  }

  @Override
  public void onCompanionDisconnected() {
    PushTracker.getInstance().onBTDisconnect();
  }

  @Override
  public void onMessageReceived(String path, byte[] payload) {
    // Only the forward request path is handled from the companion; the raw payload is passed on as
    // is and Base64-decoded later in handleForwardReqFromIos.
    if (ForwardReqPath.equals(path)) {
      handler.obtainMessage(MSG_RECEIVED_FORWARD_REQ_FROM_IOS, payload)
              .sendToTarget();
      BtLog.i(TAG, "onMessageReceived, path:" + path + " payload length: "
              + payload.length);
    }
  }

  @Override
  public String getServiceName() {
    return "Push";
  }

  @Override
  public void onInitialStatus(boolean bleConnected, boolean apConnected) {
  }

  // MessageApi.MessageListener start
  @Override
  public void onMessageReceived(MessageEvent messageEvent) {
    // Both known paths parse a ForwardMessage before posting to the handler, so a parse failure is
    // logged and nothing is queued.
    String path = messageEvent.getPath();
    byte[] payload = messageEvent.getData();
    if (ForwardReqPath.equals(path)) {
      try {
        ForwardProto.ForwardMessage message = ForwardProto.ForwardMessage.parseFrom(payload);
        handler.obtainMessage(
                PushService.MSG_RECEIVED_FORWARD_REQ_FROM_ANDROID,
                message).sendToTarget();
        BtLog.i(TAG, "onMessageReceived, path:" + path
                + " message:" + message);
      } catch (InvalidProtocolBufferNanoException e) {
        BtLog.i(TAG, "onMessageReceived, path:" + path
                + " parse error", e);
      }
    } else if (ForwardAckPath.equals(path)) {
      try {
        ForwardProto.ForwardMessage message = ForwardProto.ForwardMessage.parseFrom(payload);
        handler.obtainMessage(PushService.MSG_RECEIVED_FORWARD_ACK,
                message).sendToTarget();
        BtLog.i(TAG, "onMessageReceived, path:" + path
                + " message:" + message);
      } catch (InvalidProtocolBufferNanoException e) {
        BtLog.i(TAG, "onMessageReceived, path:" + path
                + " parse error", e);
      }
    } else {
      BtLog.w(TAG, "onMessageReceived, unknown path:" + path);
    }
  }

  // NodeApi.PeerListener start
  @Override
  public void onPeerConnected(Node2 node) {
    // Only a nearby peer triggers a flush of stored messages, so messages saved while the
    // companion was away are sent once it reconnects.
    if (node.isNearby()) {
      PushTracker.getInstance().onBTConnect();
      handler.sendEmptyMessage(PushService.MSG_SEND_FORWARD_REQ);
      BtLog.i(TAG, "onPeerConnected, send MSG_SEND_FORWARD_REQ message, node:"
              + node.getDisplayName());
    } else {
      BtLog.i(TAG, "onPeerConnected, do nothing, node:"
              + node.getDisplayName());
    }
  }

  @Override
  public void onPeerDisconnected(Node2 peer) {
    // A disconnect of a peer that is not nearby is only logged.
    BtLog.i(TAG, "onPeerDisconnected, node:" + peer.getDisplayName());
    if (peer.isNearby()) {
      PushTracker.getInstance().onBTDisconnect();
    }
  }


  // Client sends(1) ---> Service replys(1)
  private void handleForwardReqFromAndroid(
          ForwardProto.ForwardMessage sendMessage) {
    try {
      BtLog.i(TAG, "onReceivedForwardReqFromAndroid start, message:"
              + sendMessage);

      PushProto.PushMessage message = PushProto.PushMessage
              .parseFrom(sendMessage.payload);
      ForwardProto.ForwardMessage replyMessage = new ForwardProto.ForwardMessage();
      replyMessage.messageId = sendMessage.messageId;
      AppKey appKey;
      try {
        appKey = SignatureDigests.getAppKey(this, getPackageName());
      } catch (PackageManager.NameNotFoundException e) {
        BtLog.i(TAG,
                "onReceivedForwardReqFromAndroid, package not found:"
                        + getPackageName());
        return;
      }
      BtLog.i(TAG, "onReceivedForwardReqFromAndroid, send ack start, message"
              + replyMessage);
      MessageDispatcher2.getInstance().sendMessage(appKey, "",
              ForwardAckPath, ForwardProto.ForwardMessage.toByteArray(replyMessage));
      BtLog.i(TAG, "onReceivedForwardReqFromAndroid, send ack end, message"
              + replyMessage);

      // Local processing happens after the ack has been sent.
      processMessage(message);
      BtLog.i(TAG, "onReceivedForwardReqFromAndroid end, success, message:"
              + sendMessage);

    } catch (InvalidProtocolBufferNanoException e) {
      BtLog.i(TAG, "onReceivedForwardReqFromAndroid, parse error", e);
    }
  }

  // iOS sends--->Service callback(1)
  private void handleForwardReqFromIos(byte[] payload) {
    try {
      BtLog.i(TAG, "onReceivedForwardReqFromIOS start");
      PushProto.PushMessage message = PushProto.PushMessage
              .parseFrom(Base64.decode(payload, Base64.DEFAULT));
      processMessage(message);
      BtLog.i(TAG, "onReceivedForwardReqFromIOS end");
    } catch (InvalidProtocolBufferNanoException e) {
      BtLog.i(TAG, "onReceivedForwardReqFromIOS, parse error", e);
    } catch (Exception e) {
      BtLog.i(TAG, "onReceivedForwardReqFromIOS, failed", e);
    }
  }

  // Client callback(2)
  private void handleForwardAck(ForwardProto.ForwardMessage message) {
    BtLog.i(TAG, "onReceivedForwardAck, message:" + message);
    int messageId = message.messageId;
    MessageStore.getInstance(this).deleteMessage(messageId);
    BtLog.i(TAG, "onReceivedForwardAck, delete message in db, id:"
            + messageId);
  }

  /**
   * Thrown by the request builders when getPushDeviceId gives null or an empty string;
   * sendRegisterUnregister then ends the pass and retries after 60 seconds.
   */
  class MissingIdException extends Exception {
    private MissingIdException() {
    }
  }

  /**
   * networkConnected is written only here, and only a false-to-true change resets the retry policy
   * and queues a register pass. For example, two broadcasts while connected trigger one pass, and
   * a disconnect followed by a reconnect triggers another with a fresh retry delay.
   */
  class ConnectivityReceiver extends BroadcastReceiver {
    private ConnectivityReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      if (NetworkUtils.isNetworkConnected(context)) {
        if (!networkConnected) {
          retryPolicy.reset();
          handler.sendEmptyMessage(MSG_SEND_REGISTER_UNREGISTER);
          BtLog.i(TAG,
                  "network state change, from isConnected:false to isConnected:true, send REGISTER_UNREGISTER message");
        }
        networkConnected = true;
      } else {
        networkConnected = false;
      }

      // Checked on every broadcast, separate from the edge above, so PushTracker always sees the
      // current mobile or Wi-Fi state.
      if (NetworkUtil.isMobileOrWifiConnected(context)) {
        PushTracker.getInstance().onOnline();
      } else {
        PushTracker.getInstance().onOffline();
      }
    }
  }

  private void registerConnectivityReceiver() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    registerReceiver(connectivityReceiver, intentFilter);
  }

  private void unregisterConnectivityReceiver() {
    unregisterReceiver(connectivityReceiver);
  }

  /**
   * These match the keys registered in MmsHost.messageListeners in onCreate, and the paths used
   * when sending forwards and acks.
   */
  private static final String ForwardReqPath = "/mms/push/forward_req";
  private static final String ForwardAckPath = "/mms/push/forward_ack";
  private static final String TAG = "PushService";

  /**
   * Distinct what-codes that select the branch in MessageHandler.handleMessage.
   */
  private static final int MSG_SUBSCRIBE = 1;
  private static final int MSG_SEND_REGISTER_UNREGISTER = 2;
  private static final int MSG_PROCESS = 3;
  private static final int MSG_SEND_FORWARD_REQ = 4;
  private static final int MSG_RECEIVED_FORWARD_REQ_FROM_ANDROID = 5;
  private static final int MSG_RECEIVED_FORWARD_REQ_FROM_IOS = 6;
  private static final int MSG_RECEIVED_FORWARD_ACK = 7;

  /**
   * Endpoint that sendRegisterUnregister posts every register and unregister request to.
   */
  private static final String RegisterUnregisterUrl = "https://device-info-collector.example/nickname_info";

  /**
   * Inner class so that each case can call the service's private methods directly.
   */
  class MessageHandler extends Handler {

    public MessageHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_SUBSCRIBE:
          BtLog.i(TAG, "handle msg, MSG_SUBSCRIBE");
          // Drops queued duplicates, for example one posted by onCreate and another by
          // onConnectSuccess, so only one subscribe runs.
          removeMessages(MSG_SUBSCRIBE);

          BtLog.i(TAG, "subscribe start, id: " + MessageHubHolder.getMessageHub().getClientId());
          if (!MessageHubHolder.getMessageHub().isConnected()) {
            BtLog.i(TAG, "subscribe end, failed, isConnected: false");
          } else if (MessageHubHolder.getMessageHub().subscribe(MessageHubHolder.getMessageHub().getClientId(),
                  IMessageHub.QualityOfService.AT_LEAST_ONCE)) {
            BtLog.i(TAG, "subscribe end, success");
          } else {
            BtLog.i(TAG, "subscribe end, failed, retry after "
                    + 10000 + "ms");
            sendEmptyMessageDelayed(MSG_SUBSCRIBE, 10000);
          }
          break;

        case MSG_SEND_REGISTER_UNREGISTER:
          BtLog.i(TAG, "handle msg, MSG_SEND_REGISTER_UNREGISTER");
          // Cancels a pending delayed pass so passes don't stack; since each pass schedules the
          // next one, at most one stays queued.
          removeMessages(MSG_SEND_REGISTER_UNREGISTER);

          BtLog.i(TAG, "send_register_unregister start");
          if (NetworkUtils.isNetworkConnected(PushService.this)) {
            sendRegisterUnregister();
            // "success" here means the pass ran, not that every request succeeded.
            BtLog.i(TAG, "send_register_unregister end, success");
          } else {
            BtLog.i(TAG,
                    "send_register_unregister end, failed, network unavailable");
          }
          break;

        case MSG_PROCESS:
          BtLog.i(TAG, "handle msg, MSG_PROCESS");
          PushProto.PushMessage message = (PushProto.PushMessage) msg.obj;
          processMessage(message);
          break;

        case MSG_SEND_FORWARD_REQ:
          BtLog.i(TAG, "handle msg, MSG_SEND_FORWARD_REQ");
          sendForwardMessages();
          break;

        case MSG_RECEIVED_FORWARD_REQ_FROM_ANDROID:
          BtLog.i(TAG, "handle msg, MSG_RECEIVED_FORWARD_REQ_FROM_ANDROID");
          handleForwardReqFromAndroid((ForwardProto.ForwardMessage) msg.obj);
          break;

        case MSG_RECEIVED_FORWARD_REQ_FROM_IOS:
          BtLog.i(TAG, "handle msg, MSG_RECEIVED_FORWARD_REQ_FROM_IOS");
          handleForwardReqFromIos((byte[]) msg.obj);
          break;

        case MSG_RECEIVED_FORWARD_ACK:
          BtLog.i(TAG, "handle msg, MSG_RECEIVED_FORWARD_ACK");
          handleForwardAck((ForwardProto.ForwardMessage) msg.obj);
          break;

        default:
          break;
      }
    }
  }

  /**
   * Each message reaches PushTracker first, then is dropped if expired, stored and forwarded on a
   * phone when needForward is set, or delivered locally. An expiresAt of zero or less means no
   * expiry; with expiresAt 1000 and a current time of 2000 the message is dropped.
   */
  private void processMessage(PushProto.PushMessage message) {
    if (message == null) {
      return;
    }
    BtLog.i(TAG, "process start, message:" + message);

    PushTracker.getInstance().onPushMessage(message);

    if (message.expiresAt > 0
            && message.expiresAt < System.currentTimeMillis()) {
      BtLog.i(TAG, "process end, message expires:" + message);
    } else if (MessageHubHolder.getMessageHub().getDeviceType() == IMessageHub.DeviceType.PHONE
            && message.needForward) {
      // need forward, add to db, then forward it
      MessageStore.getInstance(this).saveMessage(
              PushProto.PushMessage.toByteArray(message));

      // Flushes only when the channel is connected but isCSConnected is false; otherwise the
      // message stays stored until onPeerConnected flushes it.
      if (ChannelHandler.getInstance().isConnected() && !ChannelHandler.getInstance().isCSConnected()) {
        // Sends every stored message, not just this one, so earlier messages that were never
        // acknowledged are sent again too.
        sendForwardMessages();
        BtLog.i(TAG,
                "process end, forward, ChannelManager.isConnected:true");
      } else {
        BtLog.i(TAG, "process end, no forward, ChannelManager.isConnected:false");
      }
    } else {
      // no need forward, notify listeners
      notifyListeners(message);
      BtLog.i(TAG, "process　end, success, message:" + message);
    }
  }

  /**
   * Wraps each stored message with its stored id and sends it over the forward request path.
   * Nothing is deleted here, so a message goes out on every flush until its acknowledgment
   * arrives.
   */
  private void sendForwardMessages() {
    BtLog.i(TAG, "sendForwardMessages start");

    if (!ChannelHandler.getInstance().isConnected()) {
      BtLog.i(TAG, "sendForwardMessages end, failed, isConnected:false");
      return;
    }

    List<MessageStore.StoredMessage> messages = MessageStore.getInstance(this)
            .loadMessages();
    if (messages == null || messages.size() == 0) {
      BtLog.i(TAG, "sendForwardMessages end, success, size:0");
      return;
    }

    AppKey appKey;
    try {
      // The sender's app key is this service's own package, not the package the message targets.
      appKey = SignatureDigests.getAppKey(this, getPackageName());
    } catch (PackageManager.NameNotFoundException e) {
      BtLog.e(TAG, "sendForwardMessages end, failed, package not found:"
              + getPackageName(), e);
      return;
    }
    if (appKey == null) {
      BtLog.d(TAG, "sendForwardMessages end, failed,appKey=null");
      return;
    }

    for (MessageStore.StoredMessage message : messages) {
      // Sends the forward data to the companion device
      ForwardProto.ForwardMessage forwardMessage = new ForwardProto.ForwardMessage();
      forwardMessage.messageId = message.messageId;
      forwardMessage.payload = message.payload;
      MessageDispatcher2.getInstance().sendMessage(appKey, "",
              ForwardReqPath, ForwardProto.ForwardMessage.toByteArray(forwardMessage));
      BtLog.i(TAG, "sendForwardMessages, forward message:" + message);
    }

    BtLog.i(TAG, "sendForwardMessages end, success");
  }

  /**
   * The app key comes from the message's target package, so a message for a package that is not
   * installed is dropped. With an empty targetUser the user check is skipped; otherwise the user
   * registered for that package must match, so a registered "a" against a target "b" drops the
   * message. Delivery then happens only for ids not seen before.
   */
  private void notifyListeners(PushProto.PushMessage message) {
    if (message == null) {
      return;
    }

    BtLog.i(TAG, "notify start, message:" + message);

    AppKey appKey;
    try {
      appKey = SignatureDigests.getAppKey(this, message.packageName);
    } catch (PackageManager.NameNotFoundException e) {
      BtLog.e(TAG, "notify end, failed, package not found:"
              + message.packageName, e);
      return;
    }

    if (TextUtils.isEmpty(message.targetUser)) {
      BtLog.i(TAG, "notify, user is empty");
    } else {
      BtLog.i(TAG, "notify, check user, target:" + message.targetUser);

      PushUser user = PushUserManager.getInstance(this).findByPackageName(
              message.packageName);
      if (user == null) {
        BtLog.i(TAG,
                "notify end, failed, package not register user, package:"
                        + message.packageName);
        return;
      } else if (!TextUtils
              .equals(user.getUserName(), message.targetUser)) {
        BtLog.i(TAG, "notify end, failed, user changed, currentUser:"
                + user.getUserName() + " target:"
                + message.targetUser);
        return;
      }
    }

    if (PushMessageIdStore.getInstance(this).containsMessageId(
            message.messageId)) {
      BtLog.i(TAG,
              "notify end, skip, message with the same id has been notified");
      return;
    }

    PushLSConnection notifier = notifiers.get(appKey);
    if (notifier == null) {
      // Created with the handler's looper, so the connection's callbacks run on the service
      // thread.
      notifier = new PushLSConnection(this, appKey, handler.getLooper());
      notifiers.put(appKey, notifier);
    }
    // Only the content field is handed to the app, not the whole PushMessage.
    notifier.pushMessage(message.content);
    BtLog.i(TAG, "notify, to PushListenerService success, message:"
            + message);

    WeakReference<PushServiceStub> ref = serviceStubs.get(appKey);
    if (ref != null) {
      // The stub may already have been collected, in which case only the PushLSConnection gets the
      // message.
      PushServiceStub stub = ref.get();
      if (stub != null) {
        BtLog.i(TAG,
                "notify, to PushServiceStub success, message:"
                        + message);
        stub.pushMessage(message.content);
      }
    }

    // The id is recorded after delivery, so a message dropped by an earlier check is not marked as
    // seen. Ids older than seven days are then pruned, so a repeat arriving after that window
    // would be delivered again.
    PushMessageIdStore.getInstance(this).recordMessageId(message.messageId);
    PushMessageIdStore.getInstance(this).removeExpired(retentionMillis);
    BtLog.i(TAG, "notify end, success,  message:" + message);
  }

  /**
   * Moves each user through a state change. REGISTER_OFFLINE posts a register and becomes
   * REGISTER_ONLINE on status 0; UNREGISTER_OFFLINE posts an unregister and deletes the user on
   * status 0; UNREGISTER_ONLINE is deleted without any request; all other states are left alone.
   */
  private void sendRegisterUnregister() {
    if (!NetworkUtils.isNetworkConnected(this)) {
      BtLog.i(TAG, "skip register_unregister request, network unavailable");
      return;
    }
    // Returns without scheduling another pass, so none runs until connectivity comes back.
    if(WatchInfoUtils.isCTATestVersion()){
      return;
    }
    BtLog.i(TAG, "register_unregister start");
    boolean requestFailed = false;

    PushUserManager userManager = PushUserManager.getInstance(this);
    List<PushUser> users = userManager.findAll();
    BtLog.i(TAG, "register_unregister, userCount:" + users.size());
    for (PushUser user : users) {
      BtLog.i(TAG, "register_unregister, user:" + user);

      if (user.getState() == PushUserManager.State.REGISTER_OFFLINE) {
        BtLog.i(TAG, "register_unregister, register start, user:"
                + user);

        RegisterProto.RegisterRequest message;
        try {
          message = buildRegisterRequest(user.getPackageName(),
                  user.getUserName());
        } catch (MissingIdException e) {
          BtLog.e(TAG, "register_unregister, register failed, no id, user:"
                  + user, e);
          // A missing device id ends the whole pass here, so any remaining users wait for the
          // retry 60 seconds later.
          handler.sendEmptyMessageDelayed(PushService.MSG_SEND_REGISTER_UNREGISTER, 60000);
          return;
        }

        BtLog.i(TAG, "register_unregister, register, message:"
                + message);

        // A null result stands for a failed request, as the branch below treats it.
        JSONObject result = HttpUtils.postRequest(
                PushService.RegisterUnregisterUrl, RegisterProto.RegisterRequest.toByteArray(message));
        if (result == null) {
          BtLog.i(TAG, "register_unregister, register failed, request failed, user:"
                  + user);
          requestFailed = true;
        } else {
          try {
            // getInt throws JSONException when statusCode is missing or not a number; that counts
            // as a failure, just like any non-zero status such as 3.
            int statusCode = result.getInt("statusCode");
            if (statusCode == 0) {
              user.setState(PushUserManager.State.REGISTER_ONLINE);
              userManager.updateUser(user);

              BtLog.i(TAG, "register_unregister, register success, user:"
                      + user + ", message:" + message);
            } else {
              requestFailed = true;
              BtLog.i(TAG, "register_unregister, register failed, result:" + result);
            }
          } catch (JSONException e) {
            requestFailed = true;
            BtLog.i(TAG, "register_unregister, register failed, no statusCode field, user:" + user.toString());
          }
        }
      } else if (user.getState() == PushUserManager.State.UNREGISTER_OFFLINE) {
        BtLog.i(TAG, "register_unregister, unregister start, user:" + user);

        RegisterProto.RegisterRequest message;
        try {
          message = buildUnregisterRequest(user.getPackageName());
        } catch (MissingIdException e) {
          BtLog.i(TAG, "register_unregister, unregister failed, no id, user:" + user);
          handler.sendEmptyMessageDelayed(PushService.MSG_SEND_REGISTER_UNREGISTER, 60000);
          return;
        }

        JSONObject result = HttpUtils.postRequest(
                PushService.RegisterUnregisterUrl, RegisterProto.RegisterRequest.toByteArray(message));
        if (result == null) {
          BtLog.i(TAG, "register_unregister, unregister failed, no result, user:"
                  + user);
          requestFailed = true;
        } else {
          try {
            int statusCode = result.getInt("statusCode");
            if (statusCode == 0) {
              BtLog.i(
                      TAG,
                      "register_unregister, unregister success, user:"
                              + user + " message:" + message);
              // Deleting the user means later passes send nothing more for this package.
              userManager.deleteByPackageName(user.getPackageName());
            } else {
              requestFailed = true;
              BtLog.i(TAG, "register_unregister, unregister failed, result:" + result);
            }
          } catch (JSONException e) {
            requestFailed = true;
            BtLog.i(TAG, "register_unregister, unregister failed, result:" + result);
          }
        }
      } else if (user.getState() == PushUserManager.State.UNREGISTER_ONLINE) {
        BtLog.i(TAG, "register_unregister, delete user:" + user);
        userManager.deleteByPackageName(user.getPackageName());
      }
    }

    // A single failed user makes the next pass use the retry policy's delay instead of 60 seconds.
    // Users already switched to REGISTER_ONLINE or deleted are not sent again, because their state
    // has changed.
    if (requestFailed) {
      handler.sendEmptyMessageDelayed(PushService.MSG_SEND_REGISTER_UNREGISTER, retryPolicy.next());
    } else {
      handler.sendEmptyMessageDelayed(PushService.MSG_SEND_REGISTER_UNREGISTER, 60000);
    }
  }

  /**
   * Type 0 marks a register; the device id is required and the user name is sent with it.
   */
  private RegisterProto.RegisterRequest buildRegisterRequest(String packageName, String userName) throws MissingIdException {
    RegisterProto.RegisterRequest registerRequest = new RegisterProto.RegisterRequest();
    String deviceId = getPushDeviceId();
    if (TextUtils.isEmpty(deviceId)) {
      throw new MissingIdException();
    } else {
      registerRequest.deviceId = deviceId;
    }
    registerRequest.type = 0; // register
    registerRequest.packageName = packageName;
    registerRequest.userName = userName;
    return registerRequest;
  }

  /**
   * Both watch types use the shared wear device id and an Android phone uses DeviceIdUtil; any
   * other device type gives null, which the builders turn into MissingIdException.
   */
  private String getPushDeviceId() {
    switch (PushServiceStub.getDeviceType(PushService.this)) {
      case WATCH_ANDROID:
      case WATCH_IOS:
        return SharedWearInfoHelper.getWearDeviceId(PushService.this);
      case PHONE_ANDROID:
        return DeviceIdUtil.getDeviceId(PushService.this);
      default:
        return null;
    }
  }

  /**
   * Type 1 marks an unregister; only the device id and the package name are set, with no user
   * name.
   */
  private RegisterProto.RegisterRequest buildUnregisterRequest(String packageName) throws MissingIdException {
    RegisterProto.RegisterRequest registerRequest = new RegisterProto.RegisterRequest();
    String deviceId = getPushDeviceId();
    if (TextUtils.isEmpty(deviceId)) {
      throw new MissingIdException();
    } else {
      registerRequest.deviceId = deviceId;
    }
    registerRequest.type = 1; // unregister
    registerRequest.packageName = packageName;

    return registerRequest;
  }
}
