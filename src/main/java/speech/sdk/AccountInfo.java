package speech.sdk;

/**
 * The account with the app that uses it: the app's id, the device id and the app version, which
 * the account screens send along (AccountConstant.setAccountInfo).
 */
public class AccountInfo extends AccountInfo2 {
    public String appId;
    public String deviceId;
    public String versionCode;
    public String versionName;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /** The signed-in account's nickname. */
    public static String getNickname() {
        return AccountPrefsStore.getNickName();
    }

    public static String getAvatarUrl() {
        return AccountPrefsStore.getHeadUrl();
    }
}
