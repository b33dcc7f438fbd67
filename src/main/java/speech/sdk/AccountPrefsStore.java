/*
 * Static accessors over one SharedPreferences file, fetched from the application context on each
 * call. Missing strings read as "", and missing numbers and flags read as 0 or false. Every write
 * goes through apply, which updates memory at once and saves to disk in the background. load and
 * getAccountInfo copy the profile fields into an object, and save writes them back in one edit.
 * Several getters and listener methods are plain aliases of others.
 */
package speech.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The signed-in account, kept in the "account_prefs" preferences: the session, the ids and the
 * profile. Each value is under its "key_..." name, which is what preference listeners hear.
 */
public class AccountPrefsStore {
    private static final String PREFS = "account_prefs";

    /**
     * Android hands back the same SharedPreferences instance for a given name, so skipping a cache
     * costs only a lookup.
     */
    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String get(String key) {
        // Never null for a missing key; a value saved as null reads back as "" too, since
        // putString with null removes the key.
        return prefs().getString(key, "");
    }

    private static void put(String key, String value) {
        // A get right after this sees the new value, even before the disk write finishes.
        prefs().edit().putString(key, value).apply();
    }

    public static void addPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener l) {
        // SharedPreferences does not keep a strong reference to the listener, so the caller must
        // hold one for as long as it wants callbacks.
        prefs().registerOnSharedPreferenceChangeListener(l);
    }

    public static void removePreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener l) {
        prefs().unregisterOnSharedPreferenceChangeListener(l);
    }

    /**
     * register, registerListener and their unregister twins only forward to add or remove.
     */
    public static void register(SharedPreferences.OnSharedPreferenceChangeListener l) {
        addPreferenceListener(l);
    }

    public static void unregister(SharedPreferences.OnSharedPreferenceChangeListener l) {
        removePreferenceListener(l);
    }

    public static void registerListener(SharedPreferences.OnSharedPreferenceChangeListener l) {
        addPreferenceListener(l);
    }

    public static void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener l) {
        removePreferenceListener(l);
    }

    /** The stored account, or null when no one is signed in. */
    public static AccountInfo2 load() {
        // Returns null only when both ids are empty; either one alone is enough to build an
        // object.
        if (TextUtils.isEmpty(getAccountId()) && TextUtils.isEmpty(getSessionId())) {
            return null;
        }
        return fill(new AccountInfo2());
    }

    public static AccountInfo getAccountInfo() {
        // Fills the object even when no one is signed in, giving empty strings and sex 0.
        return fill(new AccountInfo());
    }

    /**
     * Generic so AccountInfo2 and its subclass AccountInfo share one copy of the field list.
     */
    private static <T extends AccountInfo2> T fill(T info) {
        info.accountId = getAccountId();
        info.sessionId = getSessionId();
        info.wwid = getWwid();
        info.nickName = getNickName();
        info.headUrl = getHeadUrl();
        info.email = getEmail();
        info.phoneNumber = getPhoneNumber();
        info.birthday = getBirthday();
        info.height = getHeight();
        info.weight = getWeight();
        info.sex = getSex();
        info.region = getRegion();
        return info;
    }

    /** A null account is ignored. */
    public static void save(AccountInfo2 info) {
        if (info == null) {
            return;
        }
        // One editor commits all fields together. Null fields remove their keys, and keys outside
        // AccountInfo2, such as step goal or pii, are left as they are.
        prefs().edit().putString("key_account_id", info.accountId)
                .putString("key_session_id", info.sessionId)
                .putString("key_wwid", info.wwid)
                .putString("key_nick_name", info.nickName)
                .putString("key_head_url", info.headUrl)
                .putString("key_email", info.email)
                .putString("key_phone_number", info.phoneNumber)
                .putString("key_birthday", info.birthday)
                .putString("key_height", info.height)
                .putString("key_weight", info.weight)
                .putInt("key_sex", info.sex)
                .putString("key_region", info.region)
                .apply();
    }

    /** Forgets the signed-in account. */
    public static void clear() {
        // Removes every key in the file, including step goal, active hour and pii, not only the
        // account.
        prefs().edit().clear().apply();
    }

    public static void setTimestamp(long value) {
        prefs().edit().putLong("key_timestamp", value).apply();
    }

    public static String getPhoneNumber() {
        return get("key_phone_number");
    }

    public static void setPhoneNumber(String value) {
        put("key_phone_number", value);
    }

    public static String getEmail() {
        return get("key_email");
    }

    public static void setEmail(String value) {
        put("key_email", value);
    }

    public static String getSessionId() {
        return get("key_session_id");
    }

    public static void setSessionId(String value) {
        put("key_session_id", value);
    }

    public static String getToken() {
        // getToken and getLoginToken both return the session id.
        return getSessionId();
    }

    public static String getLoginToken() {
        return getSessionId();
    }

    public static String getWwid() {
        return get("key_wwid");
    }

    public static void setWwid(String value) {
        put("key_wwid", value);
    }

    public static String getReferralCode() {
        return get("key_referral_code");
    }

    public static void setReferralCode(String value) {
        put("key_referral_code", value);
    }

    public static String getCareer() {
        return get("key_career");
    }

    public static void setCareer(String value) {
        put("key_career", value);
    }

    public static String getHome() {
        return get("key_home");
    }

    public static String getHomeAddress() {
        // getHomeAddress and getCompanyAddress return the same values as getHome and getCompany.
        return getHome();
    }

    public static void setHome(String value) {
        put("key_home", value);
    }

    public static String getCompany() {
        return get("key_company");
    }

    public static String getCompanyAddress() {
        return getCompany();
    }

    public static void setCompany(String value) {
        put("key_company", value);
    }

    public static String getHeadUrl() {
        return get("key_head_url");
    }

    public static void setHeadUrl(String value) {
        put("key_head_url", value);
    }

    public static String getBirthday() {
        return get("key_birthday");
    }

    public static void setBirthday(String value) {
        put("key_birthday", value);
    }

    public static String getAccountId() {
        return get("key_account_id");
    }

    public static String getUserId() {
        // Same value as the account id.
        return getAccountId();
    }

    public static void setAccountId(String value) {
        put("key_account_id", value);
    }

    public static String getNickName() {
        return get("key_nick_name");
    }

    public static void setNickName(String value) {
        put("key_nick_name", value);
    }

    public static String getHeight() {
        return get("key_height");
    }

    public static void setHeight(String value) {
        put("key_height", value);
    }

    public static String getWeight() {
        return get("key_weight");
    }

    public static void setWeight(String value) {
        put("key_weight", value);
    }

    /** The ordinal of AccountConstant.Sex. */
    public static int getSex() {
        // Read as an int, with 0 when unset.
        return prefs().getInt("key_sex", 0);
    }

    public static int getGender() {
        // getGender and setGender forward to the sex accessors.
        return getSex();
    }

    public static void setSex(int value) {
        prefs().edit().putInt("key_sex", value).apply();
    }

    public static void setGender(int value) {
        setSex(value);
    }

    public static void setLoginName(String value) {
        put("key_login_name", value);
    }

    public static int getStepGoal() {
        return prefs().getInt("key_step_goal", 0);
    }

    public static void setStepGoal(int value) {
        prefs().edit().putInt("key_step_goal", value).apply();
    }

    public static int getActiveHour() {
        // getActiveHour and getActiveHourStart read the same key, which is 0 when unset.
        return prefs().getInt("key_health_hour_start", 0);
    }

    public static int getActiveHourStart() {
        return getActiveHour();
    }

    public static void setActiveHourStart(int value) {
        prefs().edit().putInt("key_health_hour_start", value).apply();
    }

    public static boolean isPiiEnabled() {
        // Off until setPiiEnabled(true) stores the flag.
        return prefs().getBoolean("key_pii", false);
    }

    public static void setPiiEnabled(boolean enabled) {
        prefs().edit().putBoolean("key_pii", enabled).apply();
    }

    public static String getRegion() {
        return get("key_region");
    }

    public static void setRegion(String value) {
        put("key_region", value);
    }
}
