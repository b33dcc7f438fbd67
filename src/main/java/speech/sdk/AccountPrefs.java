/*
 * Keeps the signed-in account's profile behind one process-wide object. Nearly every getter and
 * setter forwards straight to static methods on AccountPrefsStore. Only the home and company POI
 * locations are kept here: as JSON in the private "account_info" SharedPreferences file, with
 * their address text also written to the store. getAccountInfo and setAccountInfo copy a fixed
 * group of fields between the store and an AccountInfo bean, and clearAccountInfo blanks most of
 * them.
 */
package speech.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torsazo.companion.account.network.api.AccountInfo;
import com.torsazo.companion.account.network.api.PoiListResponseBean;

import java.util.ArrayList;
import java.util.List;

public class AccountPrefs {
    /**
     * Created on the first getInstance call and kept for the life of the process; nothing resets
     * it.
     */
    private static AccountPrefs instance;
    /**
     * Only the KEY_POI_HOME and KEY_POI_COMPANY entries go through this handle; every other value
     * lives in AccountPrefsStore.
     */
    private SharedPreferences preferences;
    private final static String KEY_POI_HOME = "key_poi_home";
    private final static String KEY_POI_COMPANY = "key_poi_company";

    /**
     * Synchronized so two threads racing on the first call cannot build two instances; the
     * application context is kept so an Activity passed in is not held by the singleton.
     */
    public static synchronized AccountPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new AccountPrefs(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Records the listeners added through this object so that removal forwards only those; a
     * listener added twice appears twice, and one removal drops only its first entry.
     */
    private List<SharedPreferences.OnSharedPreferenceChangeListener> listeners =
            new ArrayList<>();

    private AccountPrefs(Context context) {
        preferences = context.getSharedPreferences("account_info", Context.MODE_PRIVATE);
    }

    public void addPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        AccountPrefsStore.addPreferenceListener(listener);
        listeners.add(listener);
    }

    public void removePreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener
            listener) {
        // A listener that was never added here is ignored rather than forwarded to
        // AccountPrefsStore.
        if (listeners.contains(listener)) {
            AccountPrefsStore.removePreferenceListener(listener);
            listeners.remove(listener);
        }
    }


    public void setTimestamp(long value) {
        AccountPrefsStore.setTimestamp(value);
    }

    public String getPhoneNumber() {
        return  AccountPrefsStore.getPhoneNumber();
    }

    public void setPhoneNumber(String phoneNumber) {
        AccountPrefsStore.setPhoneNumber(phoneNumber);
    }

    public String getEmail() {
        return  AccountPrefsStore.getEmail();
    }

    public void setEmail(String email) {
        AccountPrefsStore.setEmail(email);
    }

    public String getSessionId() {
        return  AccountPrefsStore.getSessionId();
    }

    public void setSessionId(String sessionId) {
        AccountPrefsStore.setSessionId(sessionId);
    }

    public String getToken() {
        return AccountPrefsStore.getToken();
    }

    public String getWwid() {
        return  AccountPrefsStore.getWwid();
    }

    public void setWwid(String wwid) {
        AccountPrefsStore.setWwid(wwid);
    }

    public String getReferralCode() {
        return AccountPrefsStore.getReferralCode();
    }

    public void setReferralCode(String referralCode) {
        AccountPrefsStore.setReferralCode(referralCode);
    }

    public String getCareer() {
        return AccountPrefsStore.getCareer();
    }

    public void setCareer(String career) {
        AccountPrefsStore.setCareer(career);
    }

    public String getHome() {
        return AccountPrefsStore.getHome();
    }

    public void setHome(String home) {
        AccountPrefsStore.setHome(home);
    }

    public String getHeadUrl() {
        return AccountPrefsStore.getHeadUrl();
    }

    public void setHeadUrl(String headUrl) {
        AccountPrefsStore.setHeadUrl(headUrl);
    }

    public String getBirthday() {
        return AccountPrefsStore.getBirthday();
    }

    public void setBirthday(String birthday) {
        AccountPrefsStore.setBirthday(birthday);
    }

    public String getAccountId() {
        return AccountPrefsStore.getAccountId();
    }

    public void setAccountId(String userId) {
        AccountPrefsStore.setAccountId(userId);
    }

    public String getUserId() {
        return AccountPrefsStore.getUserId();
    }

    /** The plain device number that the bank-card application reports: this phone's device id. */
    public String getDeviceNumber() {
        // Unlike the other getters, this reads nothing from AccountPrefsStore; the value comes
        // from DeviceIdUtil, using the context that AppContext holds.
        return DeviceIdUtil.getDeviceId(AppContext.get());
    }

    public String getCompany() {
        return AccountPrefsStore.getCompany();
    }

    public void setCompany(String company) {
        AccountPrefsStore.setCompany(company);
    }

    public String getNickName() {
        return AccountPrefsStore.getNickName();
    }

    public void setNickName(String nickName) {
        AccountPrefsStore.setNickName(nickName);
    }

    public String getHeight() {
        return AccountPrefsStore.getHeight();
    }

    public void setHeight(String height) {
        AccountPrefsStore.setHeight(height);
    }


    public String getWeight() {
        return AccountPrefsStore.getWeight();
    }

    public void setWeight(String weight) {
        AccountPrefsStore.setWeight(weight);
    }


    public int getSex() {
        return AccountPrefsStore.getSex();
    }

    public void setSex(int sex) {
        AccountPrefsStore.setSex(sex);
    }

    public int getStepGoal() {
        return AccountPrefsStore.getStepGoal();
    }

    public void setStepGoal(int stepGoal) {
        AccountPrefsStore.setStepGoal(stepGoal);
    }

    public int getActiveHourStart() {
        return AccountPrefsStore.getActiveHourStart();
    }

    public void setActiveHourStart(int hour) {
        AccountPrefsStore.setActiveHourStart(hour);
    }

    public void setLoginName(String loginName) {
        AccountPrefsStore.setLoginName(loginName);
    }

    /**
     * Writes the address text through setHome first, so getHome matches the saved location, then
     * stores the whole location as JSON; a null location throws NullPointerException before
     * anything is written.
     */
    public void setHomeLocation(PoiListResponseBean.Location home) {
        setHome(home.getAddress());
        // apply() writes to disk asynchronously, but the in-memory value changes at once, so an
        // immediate getHomeLocation already sees it.
        preferences.edit().putString(KEY_POI_HOME, JsonParser.toJson(home)).apply();
    }

    public PoiListResponseBean.Location getHomeLocation() {
        String home = preferences.getString(KEY_POI_HOME, null);
        // A missing key and an empty string both come back as null, so callers need only a null
        // check.
        return TextUtils.isEmpty(home) ? null  :
                JsonParser.fromJson(home, PoiListResponseBean.Location.class);
    }

    /**
     * Same order as setHomeLocation: the address goes to setCompany, then the JSON goes under
     * KEY_POI_COMPANY.
     */
    public void setCompanyLocation(PoiListResponseBean.Location company) {
        setCompany(company.getAddress());
        preferences.edit().putString(KEY_POI_COMPANY, JsonParser.toJson(company)).apply();
    }

    public PoiListResponseBean.Location getCompanyLocation() {
        String company = preferences.getString(KEY_POI_COMPANY, null);
        return TextUtils.isEmpty(company) ? null  :
                JsonParser.fromJson(company, PoiListResponseBean.Location.class);
    }

    /**
     * The login name prefers the phone number; the email is used only when the phone number is
     * empty, and if both are empty the stored login name is left as it was.
     */
    public void saveLoginAccount(AccountInfo accountInfo) {
        if (!TextUtils.isEmpty(accountInfo.getPhoneNumber())) {
            setLoginName(accountInfo.getPhoneNumber());
        } else if (!TextUtils.isEmpty(accountInfo.getEmail())) {
            setLoginName(accountInfo.getEmail());
        }
    }

    /**
     * Builds a new bean from the current stored values on each call; referral code, token, login
     * name and the POI locations are not copied into it.
     */
    public AccountInfo getAccountInfo() {
        AccountInfo accountInfo = new AccountInfo();
        accountInfo.setPhoneNumber(getPhoneNumber());
        accountInfo.setEmail(getEmail());
        accountInfo.setSessionId(getSessionId());
        accountInfo.setWwid(getWwid());
        accountInfo.setCareer(getCareer());
        accountInfo.setHome(getHome());
        accountInfo.setHeadUrl(getHeadUrl());
        accountInfo.setBirthday(getBirthday());
        accountInfo.setAccountId(getAccountId());
        accountInfo.setCompany(getCompany());
        accountInfo.setSex(getSex());
        accountInfo.setNickName(getNickName());
        accountInfo.setWeight(getWeight());
        accountInfo.setHeight(getHeight());
        return accountInfo;
    }

    /**
     * A null bean is ignored; otherwise each field is overwritten with the bean's value as given,
     * so an empty value in the bean replaces the stored one rather than keeping it.
     */
    public void setAccountInfo(AccountInfo accountInfo) {
        if (accountInfo != null) {
            setPhoneNumber(accountInfo.getPhoneNumber());
            setEmail(accountInfo.getEmail());
            setSessionId(accountInfo.getSessionId());
            setWwid(accountInfo.getWwid());
            setCareer(accountInfo.getCareer());
            setHome(accountInfo.getHome());
            setHeadUrl(accountInfo.getHeadUrl());
            setBirthday(accountInfo.getBirthday());
            setAccountId(accountInfo.getAccountId());
            setCompany(accountInfo.getCompany());
            setSex(accountInfo.getSex());
            setNickName(accountInfo.getNickName());
            setWeight(accountInfo.getWeight());
            setHeight(accountInfo.getHeight());
            // Runs after the phone number and email have been saved, and derives the login name
            // from the same bean.
            saveLoginAccount(accountInfo);
            setReferralCode(accountInfo.getReferralCode());
        }
    }

    /**
     * Blanks the session, identity and profile fields and resets the timestamp to 0. Company, sex,
     * referral code, login name, step goal, active hour start and both POI JSON entries are left
     * untouched, so they survive this call.
     */
    public void clearAccountInfo() {
        setSessionId("");
        setWwid("");
        setAccountId("");
        setTimestamp(0);
        setHeadUrl("");
        setCareer("");
        setNickName("");
        setPhoneNumber("");
        setEmail("");
        setHome("");
        setHeadUrl("");
        setBirthday("");
        setWeight("");
        setHeight("");
    }
}
