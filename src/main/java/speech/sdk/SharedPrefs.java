/*
 * Thin static wrappers over Context.getSharedPreferences in MODE_PRIVATE, each call naming the
 * preferences file and key; reads return the default when the key is missing.
 */
package speech.sdk;

import android.content.Context;

public class SharedPrefs {
  public static void removePreference(Context context, String pref, String key) {
    // apply updates the in-memory values at once and writes to disk in the background, reporting
    // no failure.
    context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit().remove(key).apply();
  }

  public static String getStringPreference(Context context, String pref, String key,
      String defaultValue) {
    // Throws ClassCastException if the key holds a value of another type, as do the other getters.
    return context.getSharedPreferences(pref, Context.MODE_PRIVATE).getString(key, defaultValue);
  }

  public static long getLongPreference(Context context, String pref, String key,
      long defaultValue) {
    return context.getSharedPreferences(pref, Context.MODE_PRIVATE).getLong(key, defaultValue);
  }

  public static boolean getBooleanPreference(Context context, String pref, String key,
      boolean defaultValue) {
    return context.getSharedPreferences(pref, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
  }

  public static void putStringPreference(Context context, String pref, String key, String value) {
    context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit().putString(key, value).apply();
  }

  /**
   * A later read in the same process sees the value even before the disk write finishes.
   */
  public static void putLongPreference(Context context, String pref, String key, long value) {
    context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
  }

  public static void putBooleanPreference(Context context, String pref, String key, boolean value) {
    context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
  }
}
