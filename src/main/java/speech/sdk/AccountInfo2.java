package speech.sdk;

import com.alibaba.fastjson.JSONObject;

/**
 * The signed-in account as the phone keeps it (AccountPrefsStore) and as the account service
 * takes it to update the profile.
 */
public class AccountInfo2 {
    public String accountId;
    public String sessionId;
    public String wwid;
    public String nickName;
    public String headUrl;
    public String email;
    public String phoneNumber;
    public String birthday;
    public String height;
    public String weight;
    public int sex;
    public String region;

    /** The account in a login or account-info answer; null for none. */
    public static AccountInfo2 from(JSONObject result) {
        return result == null ? null : result.toJavaObject(AccountInfo2.class);
    }
}
