/*
 * Builds one JSON event record for each track call and hands the serialized string to the attached
 * dispatcher. The record combines the stored product, identity, location and dimension fields with
 * the event name and its properties. The setters only store values and track reads them at call
 * time, so a value set after a track affects only later events. Without a dispatcher, events are
 * logged and dropped.
 */
package com.torsazo.log.analytics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torsazo.log.Analytics;
import com.torsazo.log.Cartographer;
import com.torsazo.log.Properties;
import com.torsazo.log.ValueMap;
import com.torsazo.log.dispatch.Dispatcher;

import java.io.IOException;
import java.util.TimeZone;

import speech.sdk.Logger;

public class RegularAnalytics implements Analytics {
  private static final String TAG = "LogSDK";

  private String productName;
  private String appKey;
  private String deviceId;
  private ValueMap otherId;
  private ValueMap location;
  private ValueMap dimensions;

  @Nullable
  private Dispatcher dispatcher;

  public void setDispatcher(@Nullable Dispatcher dispatcher) {
    this.dispatcher = dispatcher;
  }

  public void setProduct(@NonNull String productType, @NonNull String appKey) {
    this.productName = productType;
    this.appKey = appKey;
  }

  public void setDistinctId(String deviceId, ValueMap otherId) {
    this.deviceId = deviceId;
    this.otherId = otherId;
  }

  public void setLocation(ValueMap location) {
    this.location = location;
  }

  public void setDimensions(ValueMap dimensions) {
    this.dimensions = dimensions;
  }


  @Override
  public void track(@NonNull String event, @Nullable Properties properties) {
    if (dispatcher == null) {
      Logger.debug(TAG, "No dispatcher, skip %s", event);
      return;
    }
    ValueMap payload = new ValueMap();
    payload.put("sdk_version", "1.0.1");
    payload.put("timestamp", String.valueOf(System.currentTimeMillis()));
    // Raw offset in whole hours, truncated toward zero: an offset of +5:30 (19,800,000 ms) becomes
    // 5, and daylight saving time is not included.
    payload.put("timezone", TimeZone.getDefault().getRawOffset() / (1000 * 60 * 60));
    payload.put("product_type", productName);
    payload.put("appkey", appKey);
    payload.put("device_id", deviceId);
    // other_id, location and dimensions are left out of the record when null, while properties is
    // put even when it is null.
    if (otherId != null) {
      payload.put("other_id", otherId);
    }
    if (location != null) {
      payload.put("location", location);
    }
    if (dimensions != null) {
      payload.put("dimensions", dimensions);
    }
    payload.put("event", event);
    payload.put("properties", properties);
    try {
      // A serialization failure drops this event after logging it, and nothing is retried.
      String serializedOptions = Cartographer.INSTANCE.toJson(payload);
      dispatcher.enqueue(serializedOptions);
    } catch (IOException e) {
      Logger.error(TAG, "Can't serialize options map %s", e, payload);
    }
  }
}
