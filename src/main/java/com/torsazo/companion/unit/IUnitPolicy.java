/*
 * Picks the unit converter for the user's chosen unit system, which is read from the settings
 * preferences.
 */
package com.torsazo.companion.unit;

import android.content.Context;

import mms.ImperialUnitConverter;
import mms.MetricUnitConverter;
import mms.UnitConverter;
import speech.sdk.AppContext;
import speech.sdk.SharedPrefs;

public class IUnitPolicy {
  public enum UNIT {
    IMPERIAL, METRIC
  }

  private static Context getAppContext() {
    return AppContext.getContext();
  }

  public static UnitConverter getPolicy() {
    // Only the exact value "metric" selects metric; a missing key defaults to "imperial", and any
    // other stored value also falls back to imperial.
    String value = SharedPrefs.getStringPreference(getAppContext(),
        "settings", "units", "imperial");
    if (value.equals("metric")) {
      return createPolicy(UNIT.METRIC);
    } else {
      return createPolicy(UNIT.IMPERIAL);
    }
  }

  /**
   * Builds a new converter on each call rather than sharing one.
   */
  public static UnitConverter createPolicy(UNIT unit) {
    UnitConverter policy = null;
    switch (unit) {
      case IMPERIAL:
        policy = new ImperialUnitConverter();
        break;
      case METRIC:
        policy = new MetricUnitConverter();
        break;
      default:
        break;
    }
    return policy;
  }

}
