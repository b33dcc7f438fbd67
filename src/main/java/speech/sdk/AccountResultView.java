/*
 * Declares callbacks on top of BasePresenter for an activity result, a login outcome that carries
 * account and password, and error and plain messages.
 */
package speech.sdk;

import android.content.Intent;

public interface AccountResultView extends BasePresenter {

    void handleActivityResult(int requestCode, int resultCode, Intent intent);

    void onLoginResult(boolean status, String account, String password);

    void showErrorMessage(String username);

    void showMessage(String message);
}
