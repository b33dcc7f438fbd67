/*
 * Receives events as an event name plus a JSON properties string and passes them to a TicAnalytics
 * instance supplied by a subclass. While the service runs, it watches the account table's wwid and
 * account_id entries and pushes changes to the analytics instance. Before each event it may
 * refresh the location, at most once every ten minutes. It first tries a shared cached location,
 * then the fused location API when the client is connected and a location permission is granted.
 * onCreate sets all of this up and onDestroy tears it down, and the connection callbacks keep
 * mClientConnected current.
 */
package com.torsazo.log;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.torsazo.android.common.ConnectionResult;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.log.ipc.BaseLogService;
import com.torsazo.wear.analytics.TicAnalytics;
import com.torsazo.wear.app.PermissionCompat;
import com.torsazo.wear.info.AccountInfoHelper;
import com.torsazo.wear.info.SharedWearInfoHelper;
import com.torsazo.wear.util.WatchInfoUtils;

import java.io.IOException;

import speech.sdk.Logger;
import speech.sdk.LocationServices;

/**
 * AW report service.
 */
public abstract class WearLogReportService extends BaseLogService implements
    TorsazoApiClient.ConnectionCallbacks, TorsazoApiClient.OnConnectionFailedListener {

  private static final String TAG = "LogReportService";

  // The location should be refreshed when if the time interval from last location update is
  // longer than 10min.
  private static final long LOCATION_UPDATE_PERIOD = 10 * 60 * 1000;
  // A location older than 6 hours is treated as outdated.
  private static final long LOCATION_OUTDATED_PERIOD = 6 * 60 * 60 * 1000;

  /**
   * Set in onCreate and cleared in onDestroy. The account observer checks it for null so that
   * changes arriving after destroy are ignored.
   */
  private TicAnalytics mAnalytics;
  private AccountInfoHelper mAccountHelper;
  private Uri mWwidUri;
  private Uri mAccountIdUri;
  private TorsazoApiClient mTorsazoApiClient;
  /**
   * Becomes true only in onConnected, so a location lookup is not tried until the API client has
   * finished connecting.
   */
  private boolean mClientConnected = false;
  /**
   * elapsedRealtime of the last location that was actually applied. It stays 0 until the first
   * success.
   */
  private long mLastLocationUpdateTime = 0;

  /**
   * Pushes the current wwid and account id once after registering the observers, so the analytics
   * instance starts with current values and not only later changes. The location client is built
   * only on Ticwear systems, and mTorsazoApiClient stays null elsewhere.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    mAnalytics = createAnalytics();
    mAccountHelper = AccountInfoHelper.getInstance(this);
    mWwidUri = mAccountHelper.getUriFor(AccountInfoHelper.getInstance(this).getTableName(),
        "wwid");
    mAccountIdUri = mAccountHelper.getUriFor(AccountInfoHelper.getInstance(this).getTableName(),
        "account_id");
    mAccountHelper.registerObserver(mWwidUri, mAccountInfoObserver);
    mAccountHelper.registerObserver(mAccountIdUri, mAccountInfoObserver);
    mAnalytics.updateWwid(mAccountHelper.getWwid());
    mAnalytics.updateUserId(mAccountHelper.getAccountId());
    if (WatchInfoUtils.isTicwearSystem()) {
      mClientConnected = false;
      mTorsazoApiClient = new TorsazoApiClient.Builder(this)
          .addApi(LocationServices.API)
          .addConnectionCallbacks(this)
          .addOnConnectionFailedListener(this)
          .build();
      mTorsazoApiClient.connect();
    }
  }

  /**
   * Nulling mAnalytics makes any late observer callback return early. The API client is
   * disconnected only if onCreate built one.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    mAccountHelper.unregisterObserver(mAccountInfoObserver);
    mAnalytics = null;
    if (mTorsazoApiClient != null) {
      mTorsazoApiClient.disconnect();
      mTorsazoApiClient = null;
      mClientConnected = false;
    }
  }

  /**
   * Create {@link TicAnalytics} instance
   */
  @NonNull
  protected abstract TicAnalytics createAnalytics();

  /**
   * If the JSON cannot be parsed, the error is logged and the event is still sent with empty
   * properties.
   */
  @Override
  public void track(@NonNull String event, @Nullable String propertiesString) {
    Properties properties = new Properties();
    try {
      if (!TextUtils.isEmpty(propertiesString)) {
        properties.putAll(Cartographer.INSTANCE.<String, Object>fromJson(propertiesString));
      }
    } catch (IOException e) {
      Logger.d(TAG, "Can't deserialize properties map %s", e, propertiesString);
    }
    updateLocationIfNeeded();
    mAnalytics.track(event, properties);
  }

  /**
   * Uses elapsedRealtime, which is monotonic, for throttling, and wall-clock time for location
   * age, because Location.getTime is wall-clock. Because the throttle starts from 0, a device up
   * for 5 minutes (elapsedRealtime 300000) skips the check, since 300000 < 600000.
   */
  private void updateLocationIfNeeded() {
    long curTime = SystemClock.elapsedRealtime();
    if (curTime - mLastLocationUpdateTime < LOCATION_UPDATE_PERIOD) {
      return;
    }
    Location localLocation = SharedWearInfoHelper.getInstance(this).getLastLocation();
    Location lastLocation = localLocation;
    // The fused API is asked only when there is no shared location, the client is connected, and
    // at least one of fine or coarse location permission is granted.
    if (lastLocation == null && mClientConnected
        && (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))) {
      lastLocation = LocationServices.FusedLocationApi.getLastLocation(mTorsazoApiClient);
    }
    if (lastLocation != null) {
      long ageMillis = System.currentTimeMillis() - lastLocation.getTime();
      // Accepts only ages from 0 up to under 6 hours. A timestamp in the future gives a negative
      // age and is rejected. A location 7 hours old (25200000 ms) is rejected and the throttle
      // time is not moved, so the next event tries again.
      if (ageMillis < LOCATION_OUTDATED_PERIOD && ageMillis >= 0) {
        Logger.i(TAG, "Got last location %s", lastLocation);
        mAnalytics.updateLocation(lastLocation);
        mLastLocationUpdateTime = curTime;
      }
    }

  }

  private boolean hasPermission(String permission) {
    return PermissionCompat.checkSelfPermission(this, permission)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * The connection flag set by these three callbacks gates the fused-location lookup in
   * updateLocationIfNeeded.
   */
  @Override
  public void onConnected(Bundle connectionHint) {
    mClientConnected = true;
  }

  @Override
  public void onConnectionSuspended(int cause) {
    mClientConnected = false;
  }

  @Override
  public void onConnectionFailed(@NonNull ConnectionResult result) {
    mClientConnected = false;
  }

  /**
   * Callbacks run on the main looper. The URI picks which value to re-read, and any other URI is
   * ignored.
   */
  private ContentObserver mAccountInfoObserver = new ContentObserver(
      new Handler(Looper.getMainLooper())) {
    @Override
    public void onChange(boolean selfChange, Uri uri) {
      Logger.i(TAG, "onChange: %s", uri);
      if (uri == null || mAnalytics == null) {
        return;
      }
      if (mWwidUri.equals(uri)) {
        mAnalytics.updateWwid(mAccountHelper.getWwid());
      } else if (mAccountIdUri.equals(uri)) {
        mAnalytics.updateUserId(mAccountHelper.getAccountId());
      }
    }
  };
}
