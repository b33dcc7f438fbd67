/*
 * Holds one process-wide RegularAnalytics set up for disk-buffered delivery. init builds it once
 * from the application context, and get returns it, so init must run before any get. The
 * constructor stores the device id, product and app key, then attaches a dispatcher that queues
 * events in a file named "torsazo_log" and flushes them through the dispatch strategy.
 */
package com.torsazo.log.analytics;

import android.Manifest;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;

import com.torsazo.log.dispatch.BufferedDispatcher;
import com.torsazo.log.strategy.TorsazoDispatchStrategy;
import com.torsazo.log.util.Utils;

public class BasicAnalytics extends RegularAnalytics {
  private static BasicAnalytics sInstance;

  @RequiresPermission(value = Manifest.permission.ACCESS_NETWORK_STATE)
  public static void init(Context context, @NonNull String productType,
                          @NonNull String appKey, @NonNull String deviceId) {
    // A second init throws rather than replacing the instance and starting a second dispatcher
    // with its threads.
    if (sInstance != null) {
      throw new IllegalStateException("BasicAnalytics already initialized.");
    }

    sInstance = new BasicAnalytics(context.getApplicationContext(), productType, appKey, deviceId);
  }

  public static BasicAnalytics get() {
    if (sInstance == null) {
      throw new NullPointerException("BasicAnalytics not initialized.");
    }
    return sInstance;
  }

  @RequiresPermission(value = Manifest.permission.ACCESS_NETWORK_STATE)
  private BasicAnalytics(Context context, @NonNull String productType,
                         @NonNull String appKey, @NonNull String deviceId) {
    setDistinctId(deviceId, null);
    setProduct(productType, appKey);
    setDispatcher(BufferedDispatcher.create(context, new Utils.AnalyticsExecutorService(), "torsazo_log",
        new TorsazoDispatchStrategy(context)));
  }
}
