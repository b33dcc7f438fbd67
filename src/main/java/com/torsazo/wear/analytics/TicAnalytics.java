/*
 * Adds shared identity, location and device context to every tracked event. wwid, userId and
 * location are kept through the update methods. track rebuilds the id map and the dimensions from
 * them, from the Build constants and from the subclass's getters, then hands the event to
 * RegularAnalytics. Subclasses supply the device id, the environment and the optional watch and
 * phone info. The update methods and track are synchronized on this object, so an event never sees
 * a half-updated location map.
 */
package com.torsazo.wear.analytics;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torsazo.log.CommonLogConstants.DimensionOptions;
import com.torsazo.log.CommonLogConstants.IdOptions;
import com.torsazo.log.CommonLogConstants.LocationOptions;
import com.torsazo.log.Properties;
import com.torsazo.log.ValueMap;
import com.torsazo.log.analytics.RegularAnalytics;

import java.util.Locale;

import speech.sdk.AppContext;

/**
 * Analytics of a Ticwear product: each event carries the device id, the account ids (wwid,
 * account id, phone and wear ids), the last location and the dimensions of the app, the phone
 * and the paired watch, as the subclass describes them.
 */
public abstract class TicAnalytics extends RegularAnalytics {
  private final Context context;
  private String wwid;
  private String userId;
  /**
   * Null until updateLocation is first called; track then passes null to setLocation.
   */
  private ValueMap location;

  public TicAnalytics(Context context) {
    // Keeps the application context rather than the caller's, so this object does not hold an
    // activity alive.
    this.context = context.getApplicationContext();
  }

  @NonNull
  public abstract String getDeviceId(Context context);

  @Nullable
  public abstract WearInfo getWearInfo(Context context);

  @Nullable
  public abstract PhoneInfo getPhoneInfo(Context context);

  /** One of CommonLogConstants.Environment. */
  @NonNull
  public abstract String getEnvironment();

  public synchronized void updateWwid(String wwid) {
    this.wwid = wwid;
  }

  public synchronized void updateUserId(String userId) {
    this.userId = userId;
  }

  public void updateLocation(Location location) {
    // Passes only the coordinates; the address is null.
    updateLocation(location.getLatitude(), location.getLongitude(), null);
  }

  public synchronized void updateLocation(double latitude, double longitude, String address) {
    // Builds a new map on each update, so a map already handed to setLocation by an earlier track
    // is not changed afterwards.
    location = new ValueMap();
    location.put(LocationOptions.LATITUDE, latitude);
    location.put(LocationOptions.LONGITUDE, longitude);
    location.put(LocationOptions.ADDRESS, address);
  }

  @Override
  public synchronized void track(@NonNull String event, @Nullable Properties properties) {
    // The watch and phone info are fetched on every event, so a change of pairing shows up at
    // once. Either may be null, and then its id and dimensions are left out of this event.
    WearInfo wear = getWearInfo(context);
    PhoneInfo phone = getPhoneInfo(context);

    ValueMap otherId = new ValueMap();
    otherId.put(IdOptions.WWID, wwid);
    otherId.put(IdOptions.ACCOUNT_ID, userId);
    ValueMap dimensions = new ValueMap();
    dimensions.put(DimensionOptions.ENVIRONMENT, getEnvironment());
    dimensions.put(DimensionOptions.PACKAGE_NAME, context.getPackageName());
    dimensions.put(DimensionOptions.APP_VERSION_NAME, AppContext.getVersionName(context));
    dimensions.put(DimensionOptions.APP_VERSION_CODE, AppContext.getVersionCode());
    dimensions.put(DimensionOptions.MODEL, Build.MODEL);
    dimensions.put(DimensionOptions.BRAND, Build.BRAND);
    dimensions.put(DimensionOptions.MANUFACTURER, Build.MANUFACTURER);
    dimensions.put(DimensionOptions.FINGERPRINT, Build.FINGERPRINT);
    dimensions.put(DimensionOptions.LOCALE, Locale.getDefault().toString());
    if (wear != null) {
      otherId.put(IdOptions.WEAR_ID, wear.deviceId);
      dimensions.put(DimensionOptions.REGION, wear.region);
      dimensions.put(DimensionOptions.CHANNEL, wear.buildChannel);
      dimensions.put(DimensionOptions.BUSINESS_CHANNEL, wear.businessChannel);
      dimensions.put(DimensionOptions.WATCH_DEVICE_TYPE, wear.model);
    }
    if (phone != null) {
      otherId.put(IdOptions.PHONE_ID, phone.deviceId);
      dimensions.put(DimensionOptions.PHONE_MODEL, phone.model);
      dimensions.put(DimensionOptions.PHONE_CHANNEL, phone.buildChannel);
      dimensions.put(DimensionOptions.PHONE_VERSION, phone.versionName);
      dimensions.put(DimensionOptions.PHONE_OS, phone.pairedPlatform);
    }
    // The three setters run before super.track inside the same synchronized call. The event
    // therefore carries exactly these values, not ones set by another thread in between.
    setDistinctId(getDeviceId(context), otherId);
    setLocation(location);
    setDimensions(dimensions);
    super.track(event, properties);
  }

  /** The paired watch. */
  public static class WearInfo {
    public String deviceId;
    public String region;
    public String buildChannel;
    public String businessChannel;
    public String model;
  }

  /** The phone the app runs on or is paired with. */
  public static class PhoneInfo {
    public String deviceId;
    public String pairedPlatform;
    public String model;
    public String versionName;
    public String buildChannel;
  }
}
