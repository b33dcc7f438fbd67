/*
 * Badge view whose visibility follows a stored boolean flag, shown only when the flag is set and
 * RegionUtils.isOversea() is true. It registers for preference changes in the constructor and
 * again on attach, unregisters on detach, and recomputes visibility when the badge key changes.
 * The static hideBadge writes the flag as false, so later checks hide the badge.
 */
package com.torsazo.health.companion.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import speech.sdk.AppContext;
import speech.sdk.BadgeView;
import speech.sdk.Logger;
import speech.sdk.RegionUtils;
import speech.sdk.SharedPrefs;

public class DataBindBadgeView extends BadgeView implements SharedPreferences.OnSharedPreferenceChangeListener {
  public DataBindBadgeView(Context context) {
    super(context);
    initBadge();
  }

  public DataBindBadgeView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initBadge();
  }

  public DataBindBadgeView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initBadge();
  }

  /**
   * Registered at construction and on attach, removed on detach, so the badge updates while attached.
   */
  private void initBadge() {
    RegionUtils.registerOnSharedPreferenceChangeListener(getContext(), this);
    setIsShowBadge(shouldShowBadge());
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Changes to any other key are ignored.
    if ("show_authorize_badge".equals(key)) {
      Logger.log("AuthorizeBadgeView", "key: " + key + " isAuthorizeBadgeShown  "
          + shouldShowBadge());
      setIsShowBadge(shouldShowBadge());
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    RegionUtils.registerOnSharedPreferenceChangeListener(getContext(), this);
    // Recomputed on attach because the flag may have changed while the listener was unregistered.
    setIsShowBadge(shouldShowBadge());
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    RegionUtils.unregisterOnSharedPreferenceChangeListener(getContext(), this);
  }

  public static void hideBadge() {
    // Once false is stored, shouldShowBadge returns false whatever the region.
    SharedPrefs.putBooleanPreference(AppContext.get(), "settings", "show_authorize_badge", false);
  }

  /**
   * The flag defaults to true when never written, so the badge shows in the overseas region until
   * hideBadge runs.
   */
  public static boolean shouldShowBadge() {
    return SharedPrefs.getBooleanPreference(AppContext.get(), "settings", "show_authorize_badge", true)
        && RegionUtils.isOversea();
  }
}
