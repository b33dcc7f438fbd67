/*
 * Keeps a link to an iOS peer by trying two ways at once. An accept thread waits on the iOS server
 * socket type. When an address is remembered and the disconnect_iap global setting is not 1, a
 * connect thread also dials that address. disconnect() starts these and sets STATE_LISTEN;
 * connect() stops the IAP transport, closes the provider socket, stops both threads and sets
 * STATE_NONE. A connected socket is handed to BluetoothProvider and a new IapTransport, and
 * startIapTransport then sets STATE_CONNECTED. Failures tear down and schedule an alarm broadcast,
 * which the receiver registered in the constructor turns back into disconnect().
 */
package speech.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.torsazo.android.node.Channel;
import com.torsazo.android.node.bluetooth.BtVar;
import com.torsazo.android.node.bluetooth.ios.BluetoothProvider;
import com.torsazo.android.node.bluetooth.ios.IapTransport;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class IosBluetoothServer
  extends BluetoothPeer
  implements Channel.OnConnectedListener, Channel.OnDisconnectedListener
{
  private BluetoothAcceptThread acceptThread;
  private BluetoothConnectThread connectThread;
  private Context context;
  private IapTransport iapTransport;
  private ConnectionPrefs peerStore;
  /**
   * Failed attempts since the last connected socket; this count sets the retry delay.
   */
  private int retryCount;
  private BroadcastReceiver stateReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context receiverContext, Intent intent)
    {
      if (intent.getAction().equals("com.torsazo.android.node.bluetooth.ios.ACTION_START_IOS_BT_SERVER"))
      {
        Log.d("IosBluetoothServer", "Receive com.torsazo.android.node.bluetooth.ios.ACTION_START_IOS_BT_SERVER when state is " + IosBluetoothServer.this.state);
        // The retry alarm restarts listening only from STATE_NONE with Bluetooth on; in any other
        // state it is ignored.
        if ((IosBluetoothServer.this.state == Channel.State.STATE_NONE) && (BluetoothAdapter.getDefaultAdapter().isEnabled())) {
          IosBluetoothServer.this.disconnect();
        }
      }
      // 12 is BluetoothAdapter.STATE_ON
      else if (intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED")
          && intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 10) == 12)
      {
        // Bluetooth turning on restarts listening whatever the state.
        IosBluetoothServer.this.disconnect();
      }
    }
  };
  
  public IosBluetoothServer(Context context)
  {
    this.context = context;
    this.peerStore = new ConnectionPrefs(context);
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
    filter.addAction("com.torsazo.android.node.bluetooth.ios.ACTION_START_IOS_BT_SERVER");
    this.context.registerReceiver(this.stateReceiver, filter);
    this.retryCount = 0;
  }
  
  @Override
  public void connect()
  {
    Log.i("IosBluetoothServer", "stop");    
    PowerManager pmr = (PowerManager) this.context
      .getSystemService(Context.POWER_SERVICE);
    
    // Level 1 is a partial wake lock, and the timed acquire releases it after 100 ms.
    pmr.newWakeLock(1, "mms:" + "IosBluetoothServer").acquire(100L);
    if (this.iapTransport != null)
    {
      this.iapTransport.stop();
      this.iapTransport = null;
    }
    // The transport is stopped and the provider socket closed before the threads; the state then
    // returns to STATE_NONE.
    BluetoothProvider.closeSocket();
    stopAllThreads();
    updateState(Channel.State.STATE_NONE);
  }
  
  @Override
  public void disconnect()
  {
    Log.i("IosBluetoothServer", "start");
    boolean disconnectIap = false;
    try
    {
      // setScanMode is hidden API
      BluetoothAdapter adapter = ChannelHandler.getBluetoothAdapter();
      // Requests connectable and discoverable mode through reflection; the three caught failures
      // are only logged and startup continues.
      Method m = adapter.getClass().getDeclaredMethod("setScanMode", int.class);
      m.setAccessible(true);
      m.invoke(adapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
    }
    catch (NoSuchMethodException e)
    {
      Log.e("IosBluetoothServer", "Failed to set bluetooth scan mode", e);
    }
    catch (InvocationTargetException e)
    {
      Log.e("IosBluetoothServer", "Failed to set bluetooth scan mode", e);
    }
    catch (IllegalAccessException e)
    {
      Log.e("IosBluetoothServer", "Failed to set bluetooth scan mode", e);
    }
    // An existing accept thread is kept, so repeated starts do not add a second one.
    if (this.acceptThread == null)
    {
      this.acceptThread = new BluetoothAcceptThread(ChannelHandler.getBluetoothAdapter(), BtVar.BtSocketType.SECURE_IOS_SERVER);
      this.acceptThread.addAcceptListener(this);
      this.acceptThread.addFailListener(this);
      this.acceptThread.start();
      Log.i("IosBluetoothServer", "accept thread started");
    }
    // A value of 1 suppresses the outgoing attempt; startIapTransport writes 0 back once
    // connected.
    if (Settings.Global.getInt(this.context.getContentResolver(), "disconnect_iap", 0) == 1) {
      disconnectIap = true;
    }
    if ((!TextUtils.isEmpty(this.peerStore.getAddress())) && (this.connectThread == null) && (!disconnectIap))
    {
      // The outgoing attempt goes to the remembered peer address, alongside the accept thread.
      BluetoothDevice remoteDevice = ChannelHandler.getBluetoothAdapter().getRemoteDevice(this.peerStore.getAddress());
      this.connectThread = new BluetoothConnectThread(remoteDevice, BtVar.BtSocketType.SECURE_IOS_CLIENT);
      this.connectThread.addConnectListener(this);
      this.connectThread.addFailListener(this);
      this.connectThread.start();
      Log.i("IosBluetoothServer", "connect thread started");
    }
    updateState(Channel.State.STATE_LISTEN);
  }
  
  @Override
  public String getAddress()
  {
    return "IBS";
  }
  
  @Override
  public boolean isListening()
  {
    return true;
  }
  
  @Override
  public void onConnected()
  {
    // Failure callback for both threads. For example, the 46th failure in a row makes retryCount
    // 46, which exceeds 45, so the delay becomes 60000 ms instead of 20000.
    this.retryCount += 1;
    // Tears down both threads, so one failing attempt also ends the other until the alarm restarts
    // them.
    connect();
    long l = 20000L;
    if (this.retryCount > 45) {
      l = 60000L;
    }
    scheduleRetry(l);
    Log.i("IosBluetoothServer", "retryCount=" + this.retryCount + " delay=" + l);
  }
  
  @Override
  public void onDisconnected()
  {
    connect();
    // A lost link retries after 5 s without counting toward retryCount.
    scheduleRetry(5000L);
  }
  
  @Override
  public void onSocketConnected(BluetoothSocket socket, BtVar.BtSocketType socketType)
  {
    // Reset so that the next failure waits 20 s again.
    this.retryCount = 0;
    updateFromDevice(socket.getRemoteDevice());
    stopAcceptThread();
    // An accepted socket also stops the outgoing attempt. After an outgoing success the connect
    // thread field stays set, so disconnect() starts no new one until connect() clears it.
    if (socketType == BtVar.BtSocketType.SECURE_IOS_SERVER) {
      stopConnectThread();
    }
    Log.d("IosBluetoothServer", "paired device addr " + this.peerStore.getAddress());
    // Only the first connected peer is stored; later peers do not replace it.
    if (TextUtils.isEmpty(this.peerStore.getAddress()))
    {
      Log.d("IosBluetoothServer", "Set peer node address " + getId());
      this.peerStore.setAddress(getId());
    }
    try
    {
      BluetoothProvider.init(socket, socket.getInputStream(), socket.getOutputStream(), this);
      this.iapTransport = new IapTransport();
      this.iapTransport.connect();
      return;
    }
    catch (IOException e)
    {
      Log.e("IosBluetoothServer", "Failed to get bluetooth sockets", e);
      onDisconnected();
    }
  }
  
  @Override
  public void setName(String name)
  {
    Log.w("IosBluetoothServer", "should never be called!");
  }
  
  public void startIapTransport()
  {
    try
    {
      this.iapTransport.start();
      this.iapTransport.setOnReadStreamListener(this);
      updateState(Channel.State.STATE_CONNECTED);
      Settings.Global.putInt(this.context.getContentResolver(), "disconnect_iap", 0);
      return;
    }
    catch (IOException e)
    {
      Log.e("IosBluetoothServer", "Failed to open streams", e);
      // A failure here is handled like a failed connection: teardown plus a retry with backoff.
      onConnected();
    }
  }
  
  @Override
  public boolean write(byte[] data, Node2 device)
  {
    // true whenever a transport exists; false before any socket has connected or after connect()
    // has cleared the transport.
    if (this.iapTransport != null)
    {
      this.iapTransport.sendTo(data);
      return true;
    }
    return false;
  }
  
  private void scheduleRetry(long delay)
  {
    Intent intent = new Intent("com.torsazo.android.node.bluetooth.ios.ACTION_START_IOS_BT_SERVER");
    // The same action, request code 0 and FLAG_CANCEL_CURRENT replace any pending retry, so only
    // the latest delay is in effect.
    PendingIntent sender = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    ((AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, sender);
  }
  
  private void stopAcceptThread()
  {
    Log.i("IosBluetoothServer", "stop accept thread");
    if (this.acceptThread != null)
    {
      // Listeners are removed before cancel, so a failure caused by cancelling does not call
      // onConnected and start another retry.
      this.acceptThread.removeAcceptListener(this);
      this.acceptThread.removeFailListener(this);
      this.acceptThread.cancel();
      this.acceptThread = null;
      Log.i("IosBluetoothServer", "accept thread stopped");
    }
  }
  
  private void stopAllThreads()
  {
    stopAcceptThread();
    stopConnectThread();
  }
  
  private void stopConnectThread()
  {
    Log.i("IosBluetoothServer", "stop connect thread");
    if (this.connectThread != null)
    {
      this.connectThread.removeConnectListener(this);
      this.connectThread.removeFailListener(this);
      this.connectThread.cancel();
      this.connectThread = null;
      Log.i("IosBluetoothServer", "connect thread stopped");
    }
  }
}
