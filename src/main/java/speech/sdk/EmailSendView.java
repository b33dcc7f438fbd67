/*
 * Callbacks through which a captcha presenter reports codes, errors, retries, progress and success
 * to its screen.
 */
package speech.sdk;

public interface EmailSendView {
    void navigateNext();
    void onCaptchaSent(String result);
    void onError(String retry);
    void scheduleResend();
    void hideProgress();
    void onSuccess();
}
