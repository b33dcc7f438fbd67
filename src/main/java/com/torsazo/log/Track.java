/*
 * Builds one event record: the name under its key, every option entry merged at top level, and the
 * properties nested as one value under their own key.
 */
package com.torsazo.log;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A Track represents an action a user performed.
 */
public class Track extends ValueMap {
  private static final String EVENT_KEY = "event";
  private static final String PROPERTIES_KEY = "properties";

  public Track(@NonNull String event, @Nullable Options options, @Nullable Properties properties) {
    super.put(EVENT_KEY, event);
    if (options != null) {
      super.putAll(options);
    }
    // With null properties the key is left out entirely.
    if (properties != null) {
      super.put(PROPERTIES_KEY, properties);
    }
  }
}
