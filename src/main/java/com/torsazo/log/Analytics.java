/*
 * Declares the one operation for recording a named user event with an optional Properties map.
 */
package com.torsazo.log;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Track user actions.
 */
public interface Analytics {
  void track(@NonNull String event, @Nullable Properties properties);
}
