/*
 * Finds an app's listener services by querying the package manager for bind intents limited to the
 * configured package, and keeps one LocalServiceConnection per service class name. The constructor
 * fills a base set from two listener actions, and getServicesForIntent later returns that base set
 * plus any services matching a given intent. Both paths share one cache, so a service reached by
 * several actions or intents keeps a single connection object.
 */
package speech.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tracks this app's listener services found by intent query, holding one cached
 * LocalServiceConnection per service name.
 */
public class PackageRecord {
  /**
   * Filled once by the constructor; getServicesForIntent copies it rather than adding to it.
   */
  private final Set<LocalServiceConnection> services = new HashSet<LocalServiceConnection>();

  /**
   * Keyed by service class name only; every read and write happens inside getOrCreateService under
   * this map's lock.
   */
  private final Map<String, LocalServiceConnection> serviceCache =
      new HashMap<String, LocalServiceConnection>();

  private final Context context;
  private final AppKey config;
  private volatile boolean connected;
  private final ConnectionHandler listener;

  public PackageRecord(final Context context,
      final ConnectionHandler listener,
      final AppKey config) {
    this.context = context;
    this.config = config;
    this.listener = listener;
    final Intent bindIntent = new Intent("com.torsazo.android.wearable.BIND_LISTENER")
        .setPackage(config.packageName);
    final List<ResolveInfo> torsazoServices =
        context.getPackageManager().queryIntentServices(bindIntent, 0);
    if (torsazoServices != null) {
      for (ResolveInfo resolveInfo : torsazoServices) {
        services.add(getOrCreateService(resolveInfo.serviceInfo.name, bindIntent, listener));
      }
    }
    // check google compatible packages
    final Intent googleBindIntent =
        new Intent("com.google.android.gms.wearable.BIND_LISTENER").setPackage(config.packageName);
    final List<ResolveInfo> googleServices =
        context.getPackageManager().queryIntentServices(googleBindIntent, 0);
    if (googleServices != null) {
      for (ResolveInfo resolveInfo : googleServices) {
        services.add(getOrCreateService(resolveInfo.serviceInfo.name, googleBindIntent, listener));
      }
    }
    connected = true;
  }

  private LocalServiceConnection getOrCreateService(final String name, final Intent intent,
      final ConnectionHandler listener) {
    synchronized (serviceCache) {
      // One connection per service class, whichever action reached it: a service that declares
      // both BIND_LISTENER and MESSAGE_RECEIVED gets each event once.
      final String cacheKey = name;
      LocalServiceConnection service = serviceCache.get(cacheKey);
      // The first intent that reaches a name stays in the connection; later intents for the same
      // name reuse it unchanged.
      if (service == null) {
        service = new LocalServiceConnection(this, name, intent, listener);
        serviceCache.put(cacheKey, service);
      }
      return service;
    }
  }

  void setConnected(boolean connected) {
    this.connected = connected;
  }

  AppKey getConfig() {
    return this.config;
  }

  public Set<LocalServiceConnection> getServicesForIntent(final Intent intent) {
    if (intent == null) {
      Logger.w("PackageRecord", "getServicesForIntent: intent is null");
      // Hands back the base set itself, not a copy.
      return services;
    } else {
      Logger.d("PackageRecord", "getServicesForIntent: action=%s, package=%s, dataString=%s",
          intent.getAction(), intent.getPackage(), intent.getDataString());
    }
    final Set<LocalServiceConnection> matchedService = new HashSet<LocalServiceConnection>(services);
    final Intent bindIntent;
    // An intent without a package is copied and pinned to the configured package for the query,
    // leaving the caller's intent unchanged.
    if (intent.getPackage() == null) {
      bindIntent = new Intent(intent).setPackage(config.packageName);
    } else {
      bindIntent = intent;
    }
    List<ResolveInfo> list = context.getPackageManager().queryIntentServices(bindIntent, 0);
    if (list == null || list.size() == 0) {
      return matchedService;
    }
    for (ResolveInfo resolveInfo : list) {
      // Services found here join the cache but not the base set, so a later call with a null
      // intent does not return them.
      matchedService.add(getOrCreateService(resolveInfo.serviceInfo.name, intent, listener));
    }
    return matchedService;
  }
}
