package com.torsazo.log.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torsazo.log.Analytics;
import com.torsazo.log.Options;
import com.torsazo.log.Properties;
import com.torsazo.log.Track;
import com.torsazo.log.dispatch.BufferedDispatcher;
import com.torsazo.log.strategy.GoogleDispatchStrategy;
import com.torsazo.log.util.Utils;

import speech.sdk.DeviceIdUtils;

/**
 * The default Analytics client for the watch.
 *
 * GoogleAnalytics implements the Analytics interface. It adds the watch options to each
 * event and queues it on a buffered dispatcher using a {@link GoogleDispatchStrategy}.
 */
public class GoogleAnalytics implements Analytics {
  /**
   * 10 * 60 * 1000 = 600000 ms, which is ten minutes.
   */
  private static final long FLUSH_INTERVAL_IN_MILLS = 10 * 60 * 1000;

  private final Context mContext;
  private final BufferedDispatcher mDispatcher;
  private final GoogleDispatchStrategy mStrategy;

  /**
   * Only the application context is stored, so the static field does not hold an Activity.
   */
  @SuppressLint("StaticFieldLeak")
  private static volatile GoogleAnalytics mSingleton = null;

  /**
   * Return the Analytics singleton.
   * @param context It could not be null
   * @return Analytics Singleton
   */
  public static GoogleAnalytics with(Context context) {
    // The null check runs before the singleton check, so a null context throws even after the
    // instance exists.
    if (context == null) {
      throw new IllegalArgumentException("Context must not be null.");
    }
    // Double-checked locking relies on the volatile field. The first context passed wins, and
    // later calls ignore their argument.
    if (mSingleton == null) {
      synchronized (GoogleAnalytics.class) {
        if (mSingleton == null) {
          mSingleton = new GoogleAnalytics(context);
        }
      }
    }
    return mSingleton;
  }

  private GoogleAnalytics(Context context) {
    mContext = context.getApplicationContext();
    mStrategy = new GoogleDispatchStrategy(mContext);
    mDispatcher = BufferedDispatcher.create(mContext, new Utils.AnalyticsExecutorService(),
        "torsazo_log", mStrategy, FLUSH_INTERVAL_IN_MILLS, 20);
  }

  @Override public void track(@NonNull String event, @Nullable Properties properties) {
    track(event, null, properties);
  }

  public void track(@NonNull String event, @Nullable Options options,
                    @Nullable Properties properties) {

    // Add the default watch options; caller options override them.
    Options newOptions = new Options();
    // The timestamp is taken when track is called, not when the batch is sent, and is stored as
    // decimal milliseconds.
    newOptions.put(Options.TIMESTAMP_KEY, String.valueOf(System.currentTimeMillis()));
    newOptions.put(Options.WATCH_DEVICE_ID_KEY, DeviceIdUtils.getDeviceId(mContext));
    newOptions.put(Options.WATCH_DEVICE_TYPE_KEY, Build.MODEL);
    newOptions.put(Options.WATCH_SYSTEM_FINGERPRINT, Build.FINGERPRINT);
    if (options != null) {
      newOptions.putAll(options);
    }

    // newOptions is rebuilt on every call, so caller overrides never change the defaults used by
    // later events.
    Track track = new Track(event, newOptions, properties);
    mDispatcher.enqueue(track);
  }

  public void updateLocation(String address) {
    mStrategy.updateLocation(address);
  }
}
