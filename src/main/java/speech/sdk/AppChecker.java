package speech.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.watch.TransmitionClient;

import java.util.Locale;
import java.util.UUID;

/**
 * Questions about this app, its edition and its state: region (the overseas edition), version,
 * login, the paired watch and the Google wear apps on the phone.
 */
public class AppChecker {
    private static final String WEAR_APP = "com.google.android.wearable.app";
    private static final String WEAR_APP_CN = "com.google.android.wearable.app.cn";
    /** Overseas watches name themselves "Ticwatch2-i18n…". */
    private static final String OVERSEA_WATCH_NAME = "Ticwatch2-i18n";

    /** True for the overseas edition, which has no China-only features. */
    public static boolean check(Context context) {
        return RegionUtils.isOversea();
    }

    public static boolean isOversea(Context context) {
        return check(context);
    }

    public static boolean isOverseas(Context context) {
        return check(context);
    }

    public static boolean isOverseaVersion(Context context) {
        return check(context);
    }

    public static boolean isOverseasVersion(Context context) {
        return check(context);
    }

    public static boolean isOverseaBuild(Context context) {
        return check(context);
    }

    public static boolean isInternational(Context context) {
        return check(context);
    }

    public static boolean isMainlandChina(Context context) {
        return !check(context);
    }

    /** Didi serves mainland China only. */
    public static boolean isDidiUnsupported(Context context) {
        return check(context);
    }

    /** The video pairing guide is a China page, so it is not offered on the overseas edition. */
    public static boolean isAvailable(Context context) {
        return check(context);
    }

    /** The installed app is the overseas edition (which pairs only overseas watches). */
    public static boolean isAppInstalled(Context context) {
        return check(context);
    }

    /** Whether a Bluetooth name is an overseas watch's. */
    public static boolean isWatchName(String deviceName) {
        return deviceName != null && deviceName.startsWith(OVERSEA_WATCH_NAME);
    }

    /** With no Google wear app on the phone, overseas watches run every app. */
    public static boolean isAppCompatible(Context context) {
        return check(context);
    }

    /** The Android Wear compatibility mode is offered on the China edition. */
    public static boolean isAwSupported(Context context) {
        return !check(context);
    }

    public static boolean isTaiwanLocale() {
        return "TW".equalsIgnoreCase(Locale.getDefault().getCountry());
    }

    public static boolean isTraditionalChinese() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        return "zh".equals(locale.getLanguage()) && ("TW".equals(country) || "HK".equals(country)
                || "MO".equals(country) || "Hant".equals(locale.getScript()));
    }

    /** This app is one of the companion packages. */
    public static boolean isInstalled(Context context) {
        return CompanionPackages.isCompanionApp(context.getPackageName());
    }

    /** Google's wear app (international or China) is on the phone. */
    public static boolean isWearAppInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        return isPackageInstalled(pm, WEAR_APP) || isPackageInstalled(pm, WEAR_APP_CN);
    }

    private static boolean isPackageInstalled(PackageManager pm, String packageName) {
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isLoggedIn(Context context) {
        return !TextUtils.isEmpty(AccountPrefs.getInstance(context).getSessionId());
    }

    public static boolean isSetupDone(Context context) {
        return !CompanionSetting.isFirstSetup(context);
    }

    /** A Ticwear watch is paired with this app. */
    public static boolean isWatchMode(Context context) {
        return !TextUtils.isEmpty(CompanionSetting.getDeviceAddress(context));
    }

    public static boolean isWatchConnected() {
        return TransmitionClient.getInstance().isConnected();
    }

    /** After a watch reboot, the app list can be asked for once the watch is back. */
    public static boolean isAppListSynced() {
        return isWatchConnected();
    }

    /** Whether this app's process is the one the user sees. */
    public static boolean isForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || am.getRunningAppProcesses() == null) {
            return false;
        }
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == pid) {
                return info.importance
                        == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static boolean isInForeground(Context context) {
        return isForeground(context);
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getVersionName() {
        return AppContext.getVersionName();
    }

    public static String getVersionCode() {
        return String.valueOf(AppContext.getVersionCode());
    }

    public static String getAppVersion() {
        return getVersionName();
    }

    public static String getVersionNumber() {
        return getVersionCode();
    }

    /** 0 release, 1 beta, 2 internal (alpha or dev) for a version name. */
    public static int getVersionType(String versionName) {
        String name = versionName == null ? "" : versionName.toLowerCase(Locale.US);
        if (name.contains("beta")) {
            return 1;
        }
        if (name.contains("alpha") || name.contains("dev")) {
            return 2;
        }
        return 0;
    }

    public static int getBuildType(Context context) {
        return getVersionType(AppContext.getVersionName(context));
    }

    public static boolean isInternalBuild() {
        return getBuildType(AppContext.get()) == 2;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /** A new id for each request. */
    public static String getMsgId() {
        return UUID.randomUUID().toString();
    }
}
