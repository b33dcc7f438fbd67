/*
 * Callbacks that report profile results to the screen: logout, avatar and nickname outcomes carry
 * a display message, alongside account load and expiry.
 */
package speech.sdk;

import android.graphics.Bitmap;

public interface ProfileView {
    void onLogoutSuccess(String msg);

    void onLogoutFailure(String msg);


    void onAvatarModifySuccess(Bitmap bitmap, String msg);

    void onAvatarModifyFailure(String msg);

    void onNickNameUpdateSuccess(String msg);

    void onNickNameUpdateFailure(String msg);

    void onAccountLoadSuccess(AccountInfo accountInfo);

    void accountExpired();
}
