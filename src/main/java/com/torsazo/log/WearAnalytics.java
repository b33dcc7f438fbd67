/*
 * Wraps the ClientAnalytics made for a context and sends every tracked event straight to it
 * unchanged.
 */
package com.torsazo.log;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torsazo.log.ipc.ClientAnalytics;

/**
 * Track user actions.
 */
@Deprecated
public class WearAnalytics implements Analytics {
  private final Analytics analytics;

  /**
   * Creates a new wrapper on each call. It does not cache one per context.
   */
  public static WearAnalytics with(Context context) {
    return new WearAnalytics(context);
  }

  protected WearAnalytics(Context context) {
    this.analytics = ClientAnalytics.with(context);
  }

  @Override
  public void track(@NonNull String event, @Nullable Properties properties) {
    analytics.track(event, properties);
  }
}
