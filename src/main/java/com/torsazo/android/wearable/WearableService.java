/*
 * Runs a sticky Android service that owns the wearable transport stack. onCreate starts two
 * handler threads, one for per-package service connections and one for registered listener
 * callbacks, then initializes the singleton transport components and attaches four of them to the
 * queue reader. queueEventAndNotify sends ordered events into matching package connections through
 * dispatchEvent, and it notifies a live callback registry through the command handler. Listener
 * lookups merge packages resolved by PackageManager intent queries, cached for five seconds, with
 * apps that hold callbacks, then filter them with whitelist checks. onDestroy tears everything
 * down and then starts the service again.
 */
package com.torsazo.android.wearable;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.stats.StatsService;
import com.torsazo.android.transport.MultiQueueWriter;
import com.torsazo.wear.stats.IMmsStats;
import com.torsazo.wear.util.TimedCacheMap;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import speech.sdk.AppLog;
import speech.sdk.AppKey;
import speech.sdk.AppWhitelist;
import speech.sdk.AssetStorage;
import speech.sdk.AssetStore;
import speech.sdk.AssetTransport;
import speech.sdk.ChannelHandler;
import speech.sdk.ConnectionHandler;
import speech.sdk.DataItemService;
import speech.sdk.GcHandler;
import speech.sdk.ListenerRegistry;
import speech.sdk.Logger;
import speech.sdk.LocalServiceConnection;
import speech.sdk.LocationServiceStub;
import speech.sdk.MessageDispatcher2;
import speech.sdk.MessageHubHolder;
import speech.sdk.MultiQueueReader;
import speech.sdk.NodeDatabaseHelper;
import speech.sdk.NodeService;
import speech.sdk.PackageRecord;
import speech.sdk.ServiceHandler;
import speech.sdk.SignatureDigests;
import speech.sdk.SyncDataTransport;
import speech.sdk.TaskExecutor;
import speech.sdk.TrackLogger;
import speech.sdk.WearableEvent;
import speech.sdk.WearableServiceBroker;

public class WearableService extends Service {

  // The native library is only needed on Ticwatch devices.
  static {
    if (Build.MODEL.equals("Ticwatch")) {
      System.loadLibrary("IAP_MFI");
    }
  }

  /**
   * Core size equals the CPU count and the maximum is at least 10: 4 cores give 4 and 10, while 12
   * cores give 12 and 12.
   */
  private final int corePoolSize = Runtime.getRuntime().availableProcessors();
  private final int maxPoolSize = Math.max(corePoolSize, 10);
  private Map<AppKey, LocalServiceConnection> appListeners =
      new ConcurrentHashMap<>();
  /**
   * Values are weak references, so a registry can be collected while its key remains; a cleared
   * reference counts as no callback. Every access here synchronizes on this HashMap.
   */
  private HashMap<AppKey, WeakReference<ListenerRegistry>>
      appCallbacks = new HashMap<>();
  private final TaskExecutor executor = new TaskExecutor(
      corePoolSize, maxPoolSize, TimeUnit.SECONDS);
  /**
   * Holds unfiltered package-name lists, each stored for 5000 ms. Keys are either the requester
   * package, or path, package and action concatenated, with "null" standing in for any null part.
   */
  private final TimedCacheMap<List<String>> listenerPackageCache =
      new TimedCacheMap<>(100);

  /**
   * Volatile because onDestroy clears it while other threads read it; dispatchEvent copies it to a
   * local before its null check.
   */
  private volatile ConnectionHandler eventHandler;
  /**
   * queueEventAndNotify reads this into a local, and a null value there means the service has been
   * destroyed.
   */
  private ServiceHandler commandHandler;

  @Override
  public void onCreate() {
    super.onCreate();
    AppLog.log("WearableService", "onCreate()");

    // Each handler gets its own looper thread, so connection dispatch and callback notification
    // are processed apart from each other and from the main thread.
    HandlerThread thread = new HandlerThread("WearableService");
    thread.start();
    eventHandler = new ConnectionHandler(this, thread.getLooper());
    HandlerThread threadHandler = new HandlerThread("WearableServiceHandler");
    threadHandler.start();
    commandHandler = new ServiceHandler(this, threadHandler.getLooper());
    registerComponents();
  }

  public void registerComponents() {
    AssetStorage.initialize(new NodeDatabaseHelper(this));
    MessageDispatcher2.init(this);
    SyncDataTransport.init(this);
    NodeService.init(this);
    AssetTransport.init(this);
    MultiQueueWriter.init(this);
    AssetStore.init(this);
    DataItemService.init(this);
    // The writer is started only after every component's init call has run.
    MultiQueueWriter.getInstance(this).start();
    // These four components are the listeners the queue reader is given here.
    MultiQueueReader.getInstance().addListener(NodeService.getInstance());
    MultiQueueReader.getInstance().addListener(MessageDispatcher2.getInstance());
    MultiQueueReader.getInstance().addListener(SyncDataTransport.getInstance());
    MultiQueueReader.getInstance().addListener(AssetTransport.getInstance());
    ChannelHandler.getInstance().init(this);
    GcHandler.scheduleGc();
    // The guard keeps this service's location listener when registerComponents runs again;
    // unregisterComponents removes it, so a new service installs its own.
    if (!MmsHost.dataListeners.containsKey("/mms/location/set")) {
      MmsHost.dataListeners.put("/mms/location/set", new LocationServiceStub.DataChangedListener(this));
    }
  }

  /**
   * Called from onDestroy after both handlers are shut down; it also removes the location listener
   * that registerComponents may have installed.
   */
  public void unregisterComponents() {
    ChannelHandler.getInstance().destroy();
    MessageDispatcher2.release();
    SyncDataTransport.release();
    NodeService.release();
    AssetTransport.release();
    AssetStore.release();
    DataItemService.release();
    MultiQueueReader.release();
    MultiQueueWriter.shutdown();
    GcHandler.resetInstance();
    AssetStorage.closeInstance();
    MmsHost.dataListeners.remove("/mms/location/set");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    AppLog.log("WearableService", "onStartCommand: " + intent);
    // START_STICKY asks the system to recreate the service after its process is killed; the intent
    // may then be null, which this method only logs.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    AppLog.log("WearableService", "onBind()");
    // Each bind creates a new broker wrapping this service.
    return new WearableServiceBroker(this).asBinder();
  }

  @Override
  public void onDestroy() {
    AppLog.log("WearableService", "onDestroy()");

    // Handlers are shut down and nulled first, so queueEventAndNotify and dispatchEvent find null
    // and post nothing more.
    eventHandler.shutdown();
    eventHandler = null;

    commandHandler.shutdown();
    commandHandler = null;

    executor.pool.shutdown();

    // Does nothing if bindStatsService was never called.
    unbindStatsService();
    unregisterComponents();
    // Ensure that this service is re-started.
    Intent mmsServiceIntent = new Intent(this, WearableService.class);
    // The new instance's onCreate runs registerComponents again, after unregisterComponents above
    // has released everything.
    startService(mmsServiceIntent);

    super.onDestroy();
  }

  /**
   * Resolves every package exporting either BIND_LISTENER action, so a package exporting both is
   * listed twice; the HashSet in getAllApps merges the duplicates. The cached names are
   * unfiltered, and toAppKeys applies the requester check on every call.
   */
  private List<AppKey> getListenerApps(String requesterPackage) {
    List<ResolveInfo> services = null;
    String cacheKey = requesterPackage == null ? "null" :
        requesterPackage;
    List<String> matchedList = listenerPackageCache.getCache(cacheKey);
    if (matchedList == null) {
      services = getPackageManager().queryIntentServices(
          new Intent("com.torsazo.android.wearable.BIND_LISTENER"), 0);
      services.addAll(getPackageManager().queryIntentServices(
          new Intent("com.google.android.gms.wearable.BIND_LISTENER"), 0));

      matchedList = new ArrayList<>();
      for (ResolveInfo info : services) {
        matchedList.add(info.serviceInfo.packageName);
      }
      // For 5000 ms later calls with the same key reuse this list, so newly installed listeners
      // appear only once the entry expires.
      listenerPackageCache.putCache(cacheKey, matchedList, 5000L);
    }
    return toAppKeys(requesterPackage, matchedList);
  }

  private ServiceConnection statsConnection;
  /**
   * Binds to StatsService inside this package. On connection both the queue writer and the reader
   * get the IMmsStats proxy, and on disconnection both are reset to null; the connection is kept
   * so unbindStatsService can release it.
   */
  public void bindStatsService() {
    Intent intent = new Intent(StatsService.bindAction);
    intent.setPackage(getPackageName());

    statsConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        MultiQueueWriter.getInstance(WearableService.this)
            .setStats(IMmsStats.Stub.asInterface(service));
        MultiQueueReader.getInstance()
            .setStats(IMmsStats.Stub.asInterface(service));
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        MultiQueueWriter.getInstance(WearableService.this).setStats(null);
        MultiQueueReader.getInstance().setStats(null);
      }
    };
    bindService(intent, statsConnection, BIND_AUTO_CREATE);
  }

  public void unbindStatsService() {
    if (statsConnection != null) {
      unbindService(statsConnection);
      statsConnection = null;
    }
  }

  /**
   * Ordered events go to the package's service connections first. Then, ordered or not, a live
   * registry gets notifyEvent and a what=1 message carrying it is posted to the command handler.
   * No registry, or a destroyed service, means no message.
   */
  public void queueEventAndNotify(WearableService service,
                                  AppKey appKey,
                                  WearableEvent event) {
    AppLog.log("WearableService", "queueEventAndNotify: " +
        appKey.packageName + " " + event);

    if (event.ordered) {
      dispatchEvent(appKey, event);
    }

    WeakReference<ListenerRegistry> callbackRef;
    // The lock covers only the lookup, so notifyEvent runs without holding the map.
    synchronized (service.appCallbacks) {
      callbackRef = service.appCallbacks.get(appKey);
    }
    ListenerRegistry registry = (callbackRef != null) ?
        callbackRef.get() : null;

    ServiceHandler handler = service.commandHandler;
    // The handler is cleared once the service is destroyed.
    if (handler != null && registry != null) {
      // if we have a registered callback, deliver the event
      registry.notifyEvent(event);
      Message msg = handler.obtainMessage(1, registry);
      msg.sendToTarget();
    }
  }

  /**
   * Each connection matching the event's intent gets the event enqueued and a what=1 message with
   * that connection posted to the event handler. Nothing happens when the package is not installed
   * or the service is destroyed.
   */
  private void dispatchEvent(AppKey appKey, WearableEvent event) {
    // Check if service exists, else do nothing
    PackageRecord pkg = getPackageHandler(appKey.packageName);
    ConnectionHandler handler = this.eventHandler;
    if (pkg != null && handler != null) {
      Set<LocalServiceConnection> services =
          pkg.getServicesForIntent(event.intent);
      for (LocalServiceConnection client : services) {
        client.enqueue(event);
        Message msg = handler.obtainMessage(1, client);
        msg.sendToTarget();
      }
    }
  }

  /**
   * One record per package name, added only in getPackageHandler and kept while the service lives.
   */
  private final Map<String, PackageRecord> packageHandlers =
      new ConcurrentHashMap<String, PackageRecord>();

  private PackageRecord getPackageHandler(String packageName) {
    // Holding the lock across the get and the put means two threads cannot create two records for
    // one package, which ConcurrentHashMap alone would not prevent.
    synchronized (packageHandlers) {
      PackageRecord pkg = packageHandlers.get(packageName);
      if (pkg == null) {
        try {
          AppKey key = SignatureDigests.getAppKey(this, packageName);
          pkg = new PackageRecord(this, eventHandler, key);
          packageHandlers.put(packageName, pkg);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
      }
      return pkg;
    }
  }

  /**
   * Returns the live map, not a copy, so callers that iterate it must hold the map's lock as this
   * class does.
   */
  public static Map<AppKey, WeakReference<ListenerRegistry>> getAppCallbacks
      (WearableService service) throws RemoteException {
    synchronized (service.appCallbacks) {
      Map<AppKey, WeakReference<ListenerRegistry>> callbacks = service.appCallbacks;
      return callbacks;
    }
  }

  /**
   * Union of resolved listeners and apps holding callbacks. Callback holders are added without the
   * requester trust check that toAppKeys applies.
   */
  public Set<AppKey> getAllApps(String requesterPackage) {
    Set<AppKey> apps = new HashSet<>(getListenerApps(requesterPackage));
    synchronized (appCallbacks) {
      for (AppKey k : appCallbacks.keySet()) {
        AppLog.log("WearableService", "getAllApps: k = " + k);
        if (!apps.contains(k)) {
          apps.add(k);
        }
      }
    }
    return apps;
  }

  public static Set<AppKey> getAllAppsOf(WearableService service) {
    // A null requester makes toAppKeys skip isTrustedPair, so every resolved listener is included.
    return service.getAllApps(null);
  }

  /**
   * Merges apps whose listeners match the path and action with all listener apps, each filtered by
   * matchesAppKey against the sender; the returned set is the fresh one from getFilterAppsByPath.
   */
  public static Set<AppKey> getMatchingApps(WearableService service,
                                                String path,
                                                AppKey fromAppKey,
                                                String action) {
    Set<AppKey> nodes = getFilterAppsByPath(service, path, fromAppKey, action);
    Set<AppKey> apps = getFilterApps(service, fromAppKey);
    nodes.addAll(apps);
    return nodes;
  }

  public static Set<AppKey> getFilterApps(WearableService service,
                                               AppKey fromAppKey) {
    TrackLogger.log("WearableService", "getFilterApps from " + fromAppKey);
    Set<AppKey> apps = new HashSet<>();
    // Passing the sender's package makes toAppKeys apply isTrustedPair, and matchesAppKey then
    // filters a second time.
    Set<AppKey> all = service.getAllApps(fromAppKey.packageName);
    for (AppKey key : all) {
      if (AppWhitelist.matchesAppKey(key, fromAppKey)) {
        apps.add(key);
      }
    }
    return apps;
  }

  public static Set<AppKey> getFilterAppsByPath(WearableService service,
                                                   String path,
                                                   AppKey fromAppKey,
                                                   String action) {
    Logger.logFormat("WearableService",
        "getFilterApps: path=%s, actionName=%s, fromAppKey=%s", path, action, fromAppKey);
    Set<AppKey> apps = new HashSet<>();
    Set<AppKey> all = service.getAppsForRequest(path, fromAppKey.packageName, action);
    for (AppKey key : all) {
      if (AppWhitelist.matchesAppKey(key, fromAppKey)) {
        apps.add(key);
      }
    }
    return apps;
  }

  /**
   * Same merge as getAllApps, but the listeners are resolved by wear URI and action.
   */
  public Set<AppKey> getAppsForRequest(String path, String requesterPackage, String action) {
    Set<AppKey> apps = new HashSet<>(queryListenerAppsByUri(path, requesterPackage, action));
    synchronized (appCallbacks) {
      for (AppKey k : appCallbacks.keySet()) {
        if (!apps.contains(k)) {
          apps.add(k);
        }
      }
    }
    return apps;
  }

  private List<AppKey> queryListenerAppsByUri(String path, String requesterPackage, String action) {
    List<ResolveInfo> services = null;
    // Path "/foo", package "com.x" and a null action give the key "/foocom.xnull".
    String cacheKey = (path == null) ? "null" : path;
    cacheKey += (requesterPackage == null) ? "null" : requesterPackage;
    cacheKey += (action == null) ? "null" : action;
    List<String> matchedList = listenerPackageCache.getCache(cacheKey);
    if (matchedList == null) {
      // The query intent carries the wear scheme, an empty authority and the given path, and the
      // caller's action.
      Uri uri = new Uri.Builder().scheme("wear").authority("")
          .path(path).build();
      Logger.logFormat("WearableService", "getListenerList: query uri=%s", uri.toString());
      services = getPackageManager()
          .queryIntentServices(new Intent(action, uri), 0);
      matchedList = new ArrayList<>();
      for (ResolveInfo info : services) {
        Logger.log("WearableService",
            "getListenerList: ResolveInfo: packageName = " + info.serviceInfo.packageName);
        matchedList.add(info.serviceInfo.packageName);
      }
      listenerPackageCache.putCache(cacheKey, matchedList, 5000L);
    }
    return toAppKeys(requesterPackage, matchedList);
  }

  /**
   * With a null requester every name is kept. A name that no longer resolves throws
   * NameNotFoundException, which is printed and skipped, so a package removed within the cache
   * window drops out.
   */
  private List<AppKey> toAppKeys(String requesterPackage, List<String> packageNames) {
    final List<AppKey> nodes = new ArrayList<>(packageNames.size());
    for (String name : packageNames) {
      try {
        if (requesterPackage == null || AppWhitelist.isTrustedPair(name, requesterPackage)) {
          nodes.add(SignatureDigests.getAppKey(this, name));
        }
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }
    return nodes;
  }

  /**
   * Gives other components the service's shared pool, which onDestroy shuts down.
   */
  public static TaskExecutor getExecutor(WearableService service) {
    return service.executor;
  }

  @Override
  protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
    writer.println();
    ChannelHandler.getInstance().dump(writer);
    writer.println();
    NodeService.getInstance().dump(writer);
    writer.println();
    MessageHubHolder.getMessageHub().dump(writer);
    writer.println();
    AssetTransport.getInstance().dump(writer);
  }

}
