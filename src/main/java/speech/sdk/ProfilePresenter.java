package speech.sdk;

import android.graphics.Bitmap;

/**
 * Profile actions; results come back through ProfileView callbacks.
 */
public interface ProfilePresenter extends BasePresenter {

    void loadProfile(String userId, String deviceId);

    void updateNickName(String nickName);

    void uploadAvatar(Bitmap avatar);

    void logout();

    void editPassword();

    void addEmail();

    void uploadRegion();

    /** The view is gone: pending answers are dropped. */
    void detachView();
}
