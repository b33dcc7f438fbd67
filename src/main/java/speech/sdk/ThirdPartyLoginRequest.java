package speech.sdk;

/** Binds a third-party sign-in (type, uid) to the account. */
public class ThirdPartyLoginRequest {
    public String phone;
    public String email;
    public String password;
    public String captcha;
    public String type;
    public String uid;
    public String source;
}
