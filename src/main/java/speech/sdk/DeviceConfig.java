/*
 * Holds process-wide static settings for the speech SDK. These are fixed values for buffer size,
 * threshold, voice activity detection and timeouts, plus a package name and a service key that are
 * set at runtime. The package name drives the device-kind predicates and getProductType.
 * wakeWordFor and deviceTypeFor map a key given by the caller to fixed strings, and fall back to a
 * default for null or unmatched keys.
 */
package speech.sdk;

import android.os.Build;

import com.torsazo.speech.SpeechService;
import com.torsazo.speech.VadType;

public class DeviceConfig
{
  public static final String deviceModel = Build.MODEL;
  /**
   * DebugLogger reads this boxed value once, when that class loads, so changing it later does not
   * change whether file logging is skipped.
   */
  public static Boolean debugMode = false;
  /**
   * The field is volatile, so a name set on one thread is seen by the predicates on other threads.
   */
  private static volatile String packageName;
  private static volatile String typeOverride;
  private static volatile HotwordUpdateConfig engine;
  private static int bufferSize = 40000;
  private static float threshold = 75.0F;
  /**
   * The value is a comma-separated string, and setLocation replaces the whole string.
   */
  private static String location = "Example Country,Example Province,Example City,Example Building,,,0.000000,0.000000";
  private static String locationTag = "";
  private static String serviceKey = "";
  private static boolean useWakeup = false;
  private static boolean saveAudio = false;
  private static VadType vadType = VadType.SnrVad;
  private static int recordLimit = 60;
  private static int silenceTimeout = 1000;
  private static int maxSpeechTimeout = 5000;
  private static int minSpeechTimeout = 1000;
  private static int connectTimeout = 5000;
  private static int readTimeout = 30000;

  public static VadType getVadType()
  {
    return vadType;
  }

  public static int getRecordLimit()
  {
    return recordLimit;
  }

  public static int getSilenceTimeout()
  {
    return silenceTimeout;
  }

  public static int getMaxSpeechTimeout()
  {
    return maxSpeechTimeout;
  }

  public static int getMinSpeechTimeout()
  {
    return minSpeechTimeout;
  }

  public static final String getPackageName()
  {
    return packageName;
  }

  public static void setPackageName(String value)
  {
    packageName = value;
  }

  public static String getServiceKey()
  {
    return serviceKey;
  }

  public static void setServiceKey(String value)
  {
    serviceKey = value;
  }

  /**
   * equals is called on the constant, so a null key does not throw and falls through to the final
   * return. Only the two rom package names get a different word from the default.
   */
  public static String wakeWordFor(String key)
  {
    if ("com.torsazo.rom.global".equals(key))
      return "oktico";
    if ("com.torsazo.rom.taiwan".equals(key))
      return "oktico";
    if ("com.torsazo.vehicle".equals(key))
      return "nihaowenwen";
    if ("com.torsazo.assistant".equals(key))
      return "nihaowenwen";
    if ("com.torsazo.home".equals(key))
      return "nihaowenwen";
    if ("15C36A7A171D344371A7D0003F8D5CC1".equals(key))
      return "nihaowenwen";
    if ("07FE86E45EB9A08CD6E4484C3ED643FA".equals(key))
      return "nihaowenwen";
    return "nihaowenwen";
  }

  /**
   * This uses the same key checks as wakeWordFor plus two more; a null or unmatched key gives
   * wear.
   */
  public static String deviceTypeFor(String key)
  {
    if ("com.torsazo.rom.global".equals(key))
      return "wear";
    if ("com.torsazo.rom.taiwan".equals(key))
      return "wear";
    if ("com.torsazo.vehicle".equals(key))
      return "auto";
    if ("com.torsazo.assistant".equals(key))
      return "vpa";
    if ("com.torsazo.home".equals(key))
      return "home";
    if ("15C36A7A171D344371A7D0003F8D5CC1".equals(key))
      return "home";
    if ("07FE86E45EB9A08CD6E4484C3ED643FA".equals(key))
      return "mini";
    if ("E8D213E1E5B6EA6CF6A073010010E012".equals(key))
      return "mini2_child";
    if ("1B5D07FA3D11EC7DC405CED471003A71".equals(key))
      return "mini2_adult";
    return "wear";
  }

  public static final boolean isGlobalRom()
  {
    return "com.torsazo.rom.global".equals(packageName);
  }

  public static final boolean isTaiwanRom()
  {
    return "com.torsazo.rom.taiwan".equals(packageName);
  }

  public static final boolean isVehicle()
  {
    return "com.torsazo.vehicle".equals(packageName);
  }

  /**
   * Only an exact match counts, so the global and taiwan rom names do not satisfy isRom.
   */
  public static final boolean isRom()
  {
    return "com.torsazo.rom".equals(packageName);
  }

  /**
   * Two distinct package names both count as home.
   */
  public static final boolean isHome()
  {
    return ("com.torsazo.home".equals(packageName)) || ("15C36A7A171D344371A7D0003F8D5CC1".equals(packageName));
  }

  public static final boolean isMini()
  {
    return "07FE86E45EB9A08CD6E4484C3ED643FA".equals(packageName);
  }

  public static final boolean isMini2Child()
  {
    return "E8D213E1E5B6EA6CF6A073010010E012".equals(packageName);
  }

  public static final boolean isMini2Adult()
  {
    return "1B5D07FA3D11EC7DC405CED471003A71".equals(packageName);
  }

  public static final boolean isSpecialModel()
  {
    return "9EACC1B3B5D52C352D0C4534FB88B128".equals(packageName);
  }

  public static final boolean isAssistant()
  {
    return "com.torsazo.assistant".equals(packageName);
  }

  public static final int getBufferSize()
  {
    return bufferSize;
  }

  public static final String getSpeechLanguage()
  {
    // This returns whatever DeviceIdUtils.getDeviceId gives for the app context.
    return DeviceIdUtils.getDeviceId(SpeechService.getAppContext());
  }

  public static String getProductType()
  {
    // A non-null typeOverride takes precedence over all package-name checks.
    if (typeOverride != null)
      return typeOverride;
    // Five package kinds map to watch; every other name, including null, maps to lite.
    if ((isRom()) || (isGlobalRom()) || (isTaiwanRom()) || (isVehicle()) || (isSpecialModel()))
      return "watch";
    return "lite";
  }

  public static void setLocation(String value)
  {
    location = value;
  }

  public static void setLocationTag(String value)
  {
    locationTag = value;
  }

  public static float getThreshold()
  {
    return threshold;
  }

  public static HotwordUpdateConfig getEngine()
  {
    return engine;
  }

  public static boolean isSaveAudio()
  {
    return saveAudio;
  }
}
