package speech.sdk;

/**
 * The password step's requests; outcomes come back through PwdView. release cancels pending ones.
 */
public interface PwdPresenter {
    void release();

    void register(String account, String captcha, String pwd, String captchaType);

    void resetPassword(String account, String captcha, String pwd);

    void login(String account, String pwd);

    void bindThirdParty(String account, String captcha, String pwd, String thirdPartyType,
            String uid);
}
