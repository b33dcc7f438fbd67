package speech.sdk;

/** Moves the signed-in account to a new phone number or email, proven by its captcha. */
public class RebindRequest {
    public String phone;
    public String email;
    public String captcha;
    public String captchatype;
    public String usage;
}
