/*
 * Holds plain types for paired wearable devices: a device-kind enum, a mutable info record, and an
 * index of records keyed by device id.
 */
package com.torsazo.health.companion.system;

import android.support.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

public class WearDevices {
  public enum DeviceType {
    Watch, Phone, Band,
  }

  public static class DeviceInfo {
    public String id;
    public String name;
    public String address;
    public DeviceType type;
  }

  public static class DeviceIndex {
    /**
     * TreeMap keeps entries ordered by id.
     */
    public final Map<String, DeviceInfo> devices = new TreeMap<String, DeviceInfo>();

    public DeviceIndex add(@NonNull DeviceInfo info) {
      // A second record with the same id replaces the first; returning this lets calls chain.
      devices.put(info.id, info);
      return this;
    }
  }
}
