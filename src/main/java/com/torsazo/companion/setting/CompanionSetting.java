package com.torsazo.companion.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import speech.sdk.AppContext;
import speech.sdk.OperationBannerPrefs;
import speech.sdk.RegionUtils;

/**
 * The companion's settings, in the "settings" preferences that the screens also listen to. The
 * watch's details (device id, model, version, region, channel, NFC, capabilities) are stored under
 * the wear_* keys when the watch reports them (WearInfo.save); the rest are the user's choices and
 * what the app has shown.
 */
public class CompanionSetting extends RegionUtils {
    private static final String KEY_WEAR_MODEL = "wear_model";
    private static final String KEY_WEAR_DEVICE_ID = "wear_device_id";
    private static final String KEY_WEAR_VERSION = "wear_version";
    private static final String KEY_WEAR_VERSION_NUMBER = "wear_version_number";
    private static final String KEY_WEAR_VERSION_REGION = "wear_version_region";
    private static final String KEY_WEAR_CHANNEL = "wear_channel";
    private static final String KEY_WEAR_HAS_NFC = "wear_has_nfc_feature";
    private static final String KEY_WEAR_CAPABILITIES = "wear_capabilities";
    private static final String KEY_DEVICE_NAME = "bluetooth_device_name";
    private static final String KEY_DEVICE_ADDRESS = "bluetooth_device_address";
    private static final String KEY_DEVELOP_MODE = "develop_mode";
    private static final String KEY_HAND_TYPE = "hand_type";
    private static final String KEY_CROWN_TYPE = "crown_type";
    private static final String KEY_SEND_HAND_TO_WEAR = "send_hand_to_wear";
    private static final String KEY_STARTED = "started";
    private static final String KEY_FIRST_OPEN = "first_open";
    private static final String KEY_SHOWN_POP_LIST = "shown_pop_list";
    private static final String KEY_POP_UP_LIST = "pop_up_list";
    private static final String KEY_RED_POINT = "red_point_status";
    private static final String KEY_MIUI_WARNING = "shown_miui_warning";
    private static final String KEY_GUIDE_VIDEO = "shown_guide_video";
    private static final String KEY_ONEBOX_COUNT = "onebox_count";
    private static final String KEY_NOT_REMIND = "dual_card_not_remind";
    private static final String KEY_CITY_LIST = "city_list";
    private static final String KEY_DIDI_PHONE = "didi_phone";
    private static final String KEY_UBER_BIND = "uber_bind";
    private static final String KEY_ALIPAY_NO_PWD = "alipay_no_pwd";
    private static final String KEY_UNICOM_PROFILE = "unicom_profile_enable";
    /** Application meta-data naming the sales channel of this build. */
    private static final String META_TICWATCH_CHANNEL = "TICWATCH_CHANNEL";

    private static SharedPreferences prefs() {
        return getPref(AppContext.get());
    }

    public static String getWearModel() {
        return prefs().getString(KEY_WEAR_MODEL, "");
    }

    public static void setWearModel(String model) {
        prefs().edit().putString(KEY_WEAR_MODEL, model).apply();
    }

    public static String getWearDeviceId(Context context) {
        return getPref(context).getString(KEY_WEAR_DEVICE_ID, "");
    }

    public static void setWearDeviceId(String id) {
        prefs().edit().putString(KEY_WEAR_DEVICE_ID, id).apply();
    }

    public static String getWearVersion() {
        return prefs().getString(KEY_WEAR_VERSION, "");
    }

    public static void setWearVersion(String version) {
        prefs().edit().putString(KEY_WEAR_VERSION, version).apply();
    }

    /** 0 while the watch has not reported its version. */
    public static long getWearVersionNumber() {
        return prefs().getLong(KEY_WEAR_VERSION_NUMBER, 0);
    }

    public static void setWearVersionNumber(long number) {
        prefs().edit().putLong(KEY_WEAR_VERSION_NUMBER, number).apply();
    }

    public static String getWearVersionRegion() {
        return prefs().getString(KEY_WEAR_VERSION_REGION, "");
    }

    public static void setWearVersionRegion(String region) {
        prefs().edit().putString(KEY_WEAR_VERSION_REGION, region).apply();
    }

    public static String getWearChannel() {
        return prefs().getString(KEY_WEAR_CHANNEL, "");
    }

    public static void setWearChannel(String channel) {
        prefs().edit().putString(KEY_WEAR_CHANNEL, channel).apply();
    }

    public static boolean getWearHasNfcFeature() {
        return prefs().getBoolean(KEY_WEAR_HAS_NFC, false);
    }

    public static void setWearHasNfcFeature(boolean hasNfc) {
        prefs().edit().putBoolean(KEY_WEAR_HAS_NFC, hasNfc).apply();
    }

    /** The health capabilities that the watch reported, empty when it reported none. */
    public static List<String> getWearCapabilities() {
        return new ArrayList<>(prefs().getStringSet(KEY_WEAR_CAPABILITIES, new HashSet<String>()));
    }

    public static void setWearCapabilities(List<String> capabilities) {
        prefs().edit().putStringSet(KEY_WEAR_CAPABILITIES,
                capabilities == null ? null : new HashSet<>(capabilities)).apply();
    }

    /** The channel this build is sold through, "main" when the manifest names none. */
    public static String getTicwatchChannel() {
        Context context = AppContext.get();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(META_TICWATCH_CHANNEL) != null) {
                return String.valueOf(info.metaData.get(META_TICWATCH_CHANNEL));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // falls through to the default channel
        }
        return "main";
    }

    public static String getDeviceName() {
        return prefs().getString(KEY_DEVICE_NAME, "");
    }

    public static void setDeviceName(String name) {
        prefs().edit().putString(KEY_DEVICE_NAME, name).apply();
    }

    public static String getDeviceAddress(Context context) {
        return getPref(context).getString(KEY_DEVICE_ADDRESS, "");
    }

    public static void setDeviceAddress(Context context, String address) {
        getPref(context).edit().putString(KEY_DEVICE_ADDRESS, address).apply();
    }

    public static boolean isDevelopMode(Context context) {
        return getPref(context).getBoolean(KEY_DEVELOP_MODE, false);
    }

    public static void setDevelopMode(Context context, boolean on) {
        getPref(context).edit().putBoolean(KEY_DEVELOP_MODE, on).apply();
    }

    /** "HAND_LEFT", "HAND_RIGHT", or "" before the user chose. */
    public static String getHandType(Context context) {
        return getPref(context).getString(KEY_HAND_TYPE, "");
    }

    public static void setHandType(Context context, String handType) {
        getPref(context).edit().putString(KEY_HAND_TYPE, handType).apply();
    }

    /** "CROWN_LEFT", "CROWN_RIGHT", or "" before the user chose. */
    public static String getCrownType(Context context) {
        return getPref(context).getString(KEY_CROWN_TYPE, "");
    }

    public static void setCrownType(Context context, String crownType) {
        getPref(context).edit().putString(KEY_CROWN_TYPE, crownType).apply();
    }

    /** Marks the hand and crown choice as sent to the watch. */
    public static void setSendHandToWear(Context context) {
        getPref(context).edit().putBoolean(KEY_SEND_HAND_TO_WEAR, true).apply();
    }

    /** True until a watch has been set up (setStartedFlag), and again after setNotStarted. */
    public static boolean isFirstSetup(Context context) {
        return !getPref(context).getBoolean(KEY_STARTED, false);
    }

    public static void setStartedFlag(Context context) {
        getPref(context).edit().putBoolean(KEY_STARTED, true).apply();
    }

    public static void setNotStarted(Context context) {
        getPref(context).edit().putBoolean(KEY_STARTED, false).apply();
    }

    public static boolean getFirstOpen() {
        return prefs().getBoolean(KEY_FIRST_OPEN, false);
    }

    public static void setFirstOpen(boolean opened) {
        prefs().edit().putBoolean(KEY_FIRST_OPEN, opened).apply();
    }

    /** JSON list of the pop-up ads already shown, "" when none. */
    public static String getShownedPopList() {
        return prefs().getString(KEY_SHOWN_POP_LIST, "");
    }

    public static void setShownedPopList(String json) {
        prefs().edit().putString(KEY_SHOWN_POP_LIST, json).apply();
    }

    /** The pop-up ads still to show; the same list the operation banners keep. */
    public static String getOperationPopList() {
        return OperationBannerPrefs.getPopList();
    }

    public static void setOperationPopList(String json) {
        OperationBannerPrefs.setPopList(json);
    }

    /** The queued pop-up tasks, as PopUpMananger saves them. */
    public static String getPopUpList() {
        return prefs().getString(KEY_POP_UP_LIST, "");
    }

    public static void setPopUplist(String list) {
        prefs().edit().putString(KEY_POP_UP_LIST, list).apply();
    }

    /** The referral red dot shows until the referral page has been opened. */
    public static boolean getRedPointStatus() {
        return prefs().getBoolean(KEY_RED_POINT, true);
    }

    public static void setRedPointStatus(boolean show) {
        prefs().edit().putBoolean(KEY_RED_POINT, show).apply();
    }

    public static boolean hasShownMiuiWarning() {
        return prefs().getBoolean(KEY_MIUI_WARNING, false);
    }

    public static void setShownMiuiWarning(boolean shown) {
        prefs().edit().putBoolean(KEY_MIUI_WARNING, shown).apply();
    }

    /** The guide video is offered once, on a watch that makes calls. */
    public static boolean hasShownGuideVideo(Context context) {
        return getPref(context).getBoolean(KEY_GUIDE_VIDEO, false);
    }

    public static void setShownGuideVideo(Context context) {
        getPref(context).edit().putBoolean(KEY_GUIDE_VIDEO, true).apply();
    }

    /** How many onebox cards the watch shows, 1 to 4. */
    public static int getOneboxCount(Context context) {
        return getPref(context).getInt(KEY_ONEBOX_COUNT, 3);
    }

    public static void setOneboxCount(Context context, int count) {
        getPref(context).edit().putInt(KEY_ONEBOX_COUNT, count).apply();
    }

    /** 1 when the phone has more than one SIM slot, otherwise 0. */
    public static int getIsDualCard(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getPhoneCount() > 1 ? 1 : 0;
    }

    /** Whether the dual-card notice is no longer to be shown. */
    public static boolean getNotRemind(Context context) {
        return getPref(context).getBoolean(KEY_NOT_REMIND, false);
    }

    public static void setNotRemind(Context context, boolean notRemind) {
        getPref(context).edit().putBoolean(KEY_NOT_REMIND, notRemind).apply();
    }

    /** The cached JSON array of city names, "" before the first download. */
    public static String getCityList() {
        return prefs().getString(KEY_CITY_LIST, "");
    }

    public static void setCityList(String json) {
        prefs().edit().putString(KEY_CITY_LIST, json).apply();
    }

    /** The phone number bound to didi, "" when unbound. */
    public static String getDidiPhone() {
        return prefs().getString(KEY_DIDI_PHONE, "");
    }

    public static void setDidiPhone(String phone) {
        prefs().edit().putString(KEY_DIDI_PHONE, phone).apply();
    }

    public static boolean getUberBind() {
        return prefs().getBoolean(KEY_UBER_BIND, false);
    }

    public static void setUberBind(boolean bound) {
        prefs().edit().putBoolean(KEY_UBER_BIND, bound).apply();
    }

    public static boolean getAliPayNoPwd() {
        return prefs().getBoolean(KEY_ALIPAY_NO_PWD, false);
    }

    public static void setAliPayNoPwd(boolean open) {
        prefs().edit().putBoolean(KEY_ALIPAY_NO_PWD, open).apply();
    }

    public static void setUnicomProfileEnableStatus(boolean enabled) {
        prefs().edit().putBoolean(KEY_UNICOM_PROFILE, enabled).apply();
    }
}
