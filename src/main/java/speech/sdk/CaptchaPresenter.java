/*
 * Declares the captcha operations a screen can request: fetch a code, check it, and rebind an
 * account with it.
 */
package speech.sdk;

public interface CaptchaPresenter extends BasePresenter {
    void requestCaptcha(String email, String captchatype);
    void checkCaptcha(String email, String captcha);
    void rebindAccount(String account, String captcha);
}
