/*
 * Sends the profile page's account requests and reports each outcome to the attached view.
 * Requests made through call() run on the io scheduler and answer on the main scheduler. They are
 * held in one CompositeSubscription, and any failure reaches the Answer as a response with
 * errorCode -1. The avatar change is a two-step chain: a file upload through AccountRequests, then
 * an account update carrying the returned URL. Logout waits for AccountChangeManager's clean to
 * finish before it contacts the server. After detachView, call() drops late answers, and the
 * AccountRequests callbacks check the view before using it, except the avatar upload's success
 * path.
 */
package speech.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.torsazo.companion.R;
import com.torsazo.companion.account.ResetPwdCaptchaActivity;
import com.torsazo.companion.account.home.AccountHomeActivity;
import com.torsazo.companion.account.network.api.FileUploadRequestBean;
import com.torsazo.companion.account.network.api.FileUploadResponseBean;
import com.torsazo.companion.account.network.api.GetAccountInfoRequestBean;
import com.torsazo.companion.account.network.api.LogoutRequestBean;
import com.torsazo.companion.account.network.api.ResponseBean;
import com.torsazo.companion.account.util.AccountChangeManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import rx.Observable;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * The profile page's requests to the account server. The store (AccountPrefsStore) takes a value
 * only once the server has accepted it; the view hears each outcome.
 */
public class ProfilePresenterImpl implements ProfilePresenter {
    /**
     * Used for resource strings, the crop file and starting the password and sign-up screens.
     */
    private final Context context;
    /**
     * Set to null by detachView; call() checks it before running any Answer, so a response that
     * arrives after detaching is dropped.
     */
    private ProfileView view;
    /**
     * Holds every call() subscription so unsubscribe can cancel all pending requests at once;
     * AccountRequests callbacks are not in it.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    public ProfilePresenterImpl(Context context, ProfileView view) {
        this.context = context;
        this.view = view;
    }

    /**
     * One callback for both outcomes, because call() turns an error into a response.
     */
    private interface Answer {
        void on(BaseResponse response);
    }

    /**
     * The error path builds a BaseResponse with errorCode -1 and the throwable's message. A
     * network failure therefore never looks like the expired-session code 1 that loadProfile
     * checks.
     */
    private void call(Observable<? extends BaseResponse> request, final Answer answer) {
        SchedulerProvider schedulers = ServiceFactory.getSchedulerProvider();
        subscriptions.add(request.subscribeOn(schedulers.io()).observeOn(schedulers.main())
                .subscribe(new Action1<BaseResponse>() {
                    @Override
                    public void call(BaseResponse response) {
                        if (view != null) {
                            answer.on(response);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        if (view != null) {
                            BaseResponse failed = new BaseResponse();
                            failed.errorCode = -1;
                            failed.errorMsg = error.getMessage();
                            answer.on(failed);
                        }
                    }
                }));
    }

    /**
     * The server's text is used only for a failed response with a non-empty errorMsg. A success,
     * or a failure whose errorMsg is null or "", gets the fallback string instead.
     */
    private String message(BaseResponse response, int fallback) {
        return response.isSuccess() || response.errorMsg == null || response.errorMsg.isEmpty()
                ? context.getString(fallback) : response.errorMsg;
    }

    @Override
    public void loadProfile(String userId, String deviceId) {
        // The session id comes from the store and the device id is sent as the phone id.
        GetAccountInfoRequestBean request = new GetAccountInfoRequestBean();
        request.setSessionId(AccountPrefsStore.getSessionId());
        request.setPhoneId(deviceId);
        call(ServiceFactory.getAccountService().getAccountInfo(request), new Answer() {
            @Override
            public void on(BaseResponse response) {
                // Only a LoginResponse carries the account. Any other type leaves account null, so
                // even a successful response without one changes nothing.
                AccountInfo2 account = response instanceof LoginResponse
                        ? AccountInfo2.from(((LoginResponse) response).result) : null;
                if (response.isSuccess() && account != null) {
                    AccountPrefsStore.save(account);
                    // The view gets what the store returns after saving, not the parsed object
                    // itself.
                    view.onAccountLoadSuccess(AccountPrefsStore.getAccountInfo());
                } else if (response.errorCode == 1) {
                    view.accountExpired();
                }
            }
        });
    }

    @Override
    public void updateNickName(final String nickName) {
        // The whole stored account is sent with the new nick name. The store's nick name is
        // written by setNickName only after the server accepts it.
        AccountInfo2 account = AccountPrefsStore.load();
        account.nickName = nickName;
        call(ServiceFactory.getAccountService().updateUserInfo(account), new Answer() {
            @Override
            public void on(BaseResponse response) {
                if (response.isSuccess()) {
                    AccountPrefsStore.setNickName(nickName);
                    view.onNickNameUpdateSuccess(message(response, R.string.modify_success));
                } else {
                    view.onNickNameUpdateFailure(message(response, R.string.modify_failure));
                }
            }
        });
    }

    /** The JPEG goes up first; the URL that comes back becomes the account's avatar. */
    @Override
    public void uploadAvatar(final Bitmap avatar) {
        // The bitmap is written as a JPEG at quality 100 into the crop file. If writing fails, the
        // failure is reported and nothing is uploaded.
        File file = InputValidator.getCropFile(context);
        try (FileOutputStream out = new FileOutputStream(file)) {
            avatar.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            view.onAvatarModifyFailure(context.getString(R.string.change_avatar_fail));
            return;
        }
        FileUploadRequestBean upload = new FileUploadRequestBean();
        upload.file = file;
        AccountRequests.send(context, upload, new ApiCallbacks.Callback2<FileUploadResponseBean>() {
            @Override
            public void onResponse(FileUploadResponseBean response, boolean fromNetwork) {
                // A failed upload or a missing result takes the same path as a transport error, so
                // the view sees one failure message.
                if (!response.isSuccess() || response.getResult() == null) {
                    onError(null, fromNetwork);
                    return;
                }
                // Final so the inner Answer can store this URL, and only once the account update
                // succeeds.
                final String url = response.getResult().getImageUrl();
                AccountInfo2 account = AccountPrefsStore.load();
                account.headUrl = url;
                call(ServiceFactory.getAccountService().updateUserInfo(account), new Answer() {
                    @Override
                    public void on(BaseResponse answer) {
                        if (answer.isSuccess()) {
                            AccountPrefsStore.setHeadUrl(url);
                            // The view gets back the local bitmap, not an image loaded from the
                            // new URL.
                            view.onAvatarModifySuccess(avatar,
                                    context.getString(R.string.modify_success));
                        } else {
                            view.onAvatarModifyFailure(
                                    message(answer, R.string.change_avatar_fail));
                        }
                    }
                });
            }

            @Override
            public void onError(VolleyError error, boolean fromNetwork) {
                if (view != null) {
                    view.onAvatarModifyFailure(context.getString(R.string.change_avatar_fail));
                }
            }
        });
    }

    /** As the personal centre's logout: the account's followers drop it, then the server. */
    @Override
    public void logout() {
        // The server logout is sent only inside the clean-finished callback, so the clean always
        // completes first.
        AccountChangeManager.getInstance().startClean(
                new AccountChangeManager.CleanFinishedCallback() {
                    @Override
                    public void onCleanFinished() {
                        LogoutRequestBean request = new LogoutRequestBean();
                        request.setSessionId(AccountPrefsStore.getSessionId());
                        AccountRequests.logoutRequest(context, request,
                                new ApiCallbacks.Callback2<ResponseBean>() {
                                    @Override
                                    public void onResponse(ResponseBean response,
                                            boolean fromNetwork) {
                                        // An expired session also counts as logged out, so
                                        // AccountUtil.logout runs locally in both cases, even with
                                        // no view attached.
                                        if (response.isSuccess() || response.isExpired()) {
                                            AccountUtil.logout(context);
                                            if (view != null) {
                                                view.onLogoutSuccess(context.getString(
                                                        R.string.logout_success));
                                            }
                                        } else if (view != null) {
                                            // The server's error message is passed on unchanged.
                                            view.onLogoutFailure(response.getErrorMsg());
                                        }
                                    }

                                    @Override
                                    public void onError(VolleyError error, boolean fromNetwork) {
                                        if (view != null) {
                                            view.onLogoutFailure(context.getString(
                                                    R.string.logout_failure));
                                        }
                                    }
                                });
                    }
                });
    }

    @Override
    public void editPassword() {
        context.startActivity(new Intent(context, ResetPwdCaptchaActivity.class));
    }

    /** The sign-up page, binding an email to this account. */
    @Override
    public void addEmail() {
        Intent intent = new Intent(context, AccountHomeActivity.class);
        // These two extras open the sign-up page in update-account mode.
        intent.putExtra(AccountIntents.EXTRA_KEY, "key_sign_up");
        intent.putExtra("extra_rest_type", "update_account");
        context.startActivity(intent);
    }

    @Override
    public void uploadRegion() {
        // Sends the stored account unchanged. The Answer is empty, so neither success nor failure
        // reaches the view.
        call(ServiceFactory.getAccountService().updateUserInfo(AccountPrefsStore.load()),
                new Answer() {
                    @Override
                    public void on(BaseResponse response) {
                    }
                });
    }

    @Override
    public void unsubscribe() {
        // clear cancels the pending requests but leaves the CompositeSubscription usable, so later
        // calls can still add to it.
        subscriptions.clear();
    }

    @Override
    public void detachView() {
        // Cancels first, then drops the view, so nothing still subscribed can reach the view after
        // this.
        unsubscribe();
        view = null;
    }
}
