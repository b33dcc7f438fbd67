/*
 * Phone analytics client: one lazily created process-wide instance owns a dispatch strategy and a
 * buffered dispatcher built on the application context. The update methods push user, location and
 * channel values into the strategy, which reads them when it builds report URLs. Each tracked
 * event is stamped with time, device, build, app version and current channel fields, caller
 * options are laid over those defaults, and the result is queued on the dispatcher.
 */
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
import com.torsazo.log.strategy.TicwearDispatchStrategy;
import com.torsazo.log.util.Utils;

import speech.sdk.AppContext;
import speech.sdk.DeviceIdUtils;
import speech.sdk.Logger;

/**
 * The default Analytics client for Phone.
 *
 * PhoneAnalytics implements the Analytics interface. It adds the phone options to each
 * event and queues it on a buffered dispatcher using a {@link TicwearDispatchStrategy}.
 */
public class PhoneAnalytics implements Analytics {
  private static final String TAG = "LogSDK";

  private final Context mContext;
  private final BufferedDispatcher mDispatcher;
  private final TicwearDispatchStrategy mStrategy;

  @SuppressLint("StaticFieldLeak")
  private static volatile PhoneAnalytics mSingleton = null;

  /**
   * Return the Analytics singleton.
   * @param context It could not be null
   * @return Analytics Singleton
   */
  public static PhoneAnalytics with(Context context) {
    // Fails before locking, so a null context never reaches the constructor's
    // getApplicationContext call.
    if (context == null) {
      throw new IllegalArgumentException("Context must not be null.");
    }
    // Double-checked locking: the volatile field publishes a fully built instance, and the second
    // check inside the lock stops two threads from each creating one; once it exists, later
    // contexts passed here are ignored.
    if (mSingleton == null) {
      synchronized (PhoneAnalytics.class) {
        if (mSingleton == null) {
          mSingleton = new PhoneAnalytics(context);
        }
      }
    }
    return mSingleton;
  }

  private PhoneAnalytics(Context context) {
    // Keeping the application context rather than the caller's stops the static instance from
    // holding on to an activity.
    mContext = context.getApplicationContext();
    mStrategy = new TicwearDispatchStrategy(mContext);
    mDispatcher = BufferedDispatcher.create(mContext, new Utils.AnalyticsExecutorService(),
        "torsazo_log", mStrategy);
  }

  public void updateLocation(String address) {
    mStrategy.updateLocation(address);
  }

  public void updateUserId(String userId) {
    mStrategy.updateUserId(userId);
  }

  public void updateWwid(String wwid) {
    mStrategy.updateWwid(wwid);
  }

  public void updateAppChannel(String s) {
    mStrategy.updateAppChannel(s);
  }

  /**
   * Queues the bare event name, with none of the default options or properties the other track
   * methods add.
   */
  public void track(String event) {
    if(mDispatcher != null)
    mDispatcher.enqueue(event);
  }

  @Override public void track(@NonNull String event, @Nullable Properties properties) {
    track(event, null, properties);
  }

  public void track(@NonNull String event, @Nullable Options options,
                    @Nullable Properties properties) {
    Logger.debug(TAG, "PhoneAnalytics: Track %s: %s", event, properties);

    // Add the default phone options; caller options override them.
    Options newOptions = new Options();
    newOptions.put(Options.TIMESTAMP_KEY, String.valueOf(System.currentTimeMillis()));
    newOptions.put(Options.PHONE_DEVICE_ID_KEY, DeviceIdUtils.getDeviceId(mContext));
    newOptions.put(Options.PHONE_DEVICE_TYPE_KEY, Build.MODEL);
    newOptions.put(Options.PHONE_SYSTEM_FINGERPRINT, Build.FINGERPRINT);
    newOptions.put(Options.VERSION_CODE, AppContext.getVersionCode());
    newOptions.put(Options.VERSION_NAME, AppContext.getVersionName(mContext));
    // Reads the channel last set through updateAppChannel; it is null until then.
    newOptions.put(Options.APP_CHANNEL, mStrategy.getChannel());
    if (options != null) {
      newOptions.putAll(options);
    }

    Track track = new Track(event, newOptions, properties);
    mDispatcher.enqueue(track);
  }
}
