package speech.sdk;

/** A new password for the account, proven by the captcha sent to it. */
public class ResetPwdRequest {
    public String phone;
    public String email;
    public String password;
    public String captcha;
    public String captchaType;
    public boolean needCaptcha;
    public String appkey;
}
