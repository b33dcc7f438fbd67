package com.torsazo.log.util;

import speech.sdk.Logger;

/**
 * Helpers of the log SDK: its threads and its own log lines (tag "LogSDK").
 */
public final class Utils {
  private static final String TAG = "LogSDK";

  private Utils() {
  }

  public static boolean isNullOrEmpty(CharSequence text) {
    return com.segment.analytics.internal.Utils.isNullOrEmpty(text);
  }

  public static void debug(String format, Object... args) {
    Logger.debug(TAG, format, args);
  }

  public static void error(Throwable throwable, String format, Object... args) {
    Logger.error(TAG, format, throwable, args);
  }

  /** Background threads named with the "Segment-" prefix. */
  public static class AnalyticsThreadFactory
      extends com.segment.analytics.internal.Utils.AnalyticsThreadFactory {
  }

  /** The upload executor: at most two background threads. */
  public static class AnalyticsExecutorService
      extends com.segment.analytics.internal.Utils.AnalyticsNetworkExecutorService {
  }
}
