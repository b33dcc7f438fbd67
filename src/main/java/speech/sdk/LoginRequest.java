package speech.sdk;

/** Log in with a phone number or an email and the encrypted password; app is the app key. */
public class LoginRequest {
    public String phone;
    public String email;
    public String password;
    public String app;
}
