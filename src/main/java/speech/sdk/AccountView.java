/*
 * Declares screen callbacks for a title, account details, errors, success, hiding progress and
 * moving to the next step.
 */
package speech.sdk;

public interface AccountView {
    void showTitle(String type);
    void navigateNext();
    void showAccountInfo(String account, String password);
    void showError(String message);
    void onSuccess();
    void hideProgress();
}
