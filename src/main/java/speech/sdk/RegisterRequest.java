package speech.sdk;

/** Sign up with a phone number or an email, the captcha sent to it and an encrypted password. */
public class RegisterRequest {
    public String phone;
    public String email;
    public String password;
    public String captcha;
    public String captchaType;
    public boolean needCaptcha;
    public String appkey;
    public boolean agree;
    public String region;
}
