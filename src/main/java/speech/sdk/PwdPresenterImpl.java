/*
 * Builds account requests for register, password reset, login and third-party binding, and sends
 * them through AccountService. The account string decides whether the phone or the email field is
 * filled, and the password is always passed through PasswordHelper first. Each request runs on the
 * io scheduler, and its result is delivered on the main scheduler to the PwdView. Every
 * subscription joins one CompositeSubscription, which release() cancels as a group. Login also
 * merges the locally stored profile with the server's profile before saving it.
 */
package speech.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.torsazo.assistant.account.AccountConstant;
import com.torsazo.assistant.account.data.AccountManager;

import com.torsazo.companion.R;

import java.util.Locale;

import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class PwdPresenterImpl implements PwdPresenter {
    private final Context context;
    private final PwdView view;
    private AccountService api;
    private SchedulerProvider schedulers;
    /**
     * Holds every request subscription, including follow-up profile updates. Once release() has
     * unsubscribed it, RxJava cancels any subscription added later straight away.
     */
    private CompositeSubscription subscriptions;

    public PwdPresenterImpl(Context context, PwdView view) {
        this.context = context;
        this.view = view;
        this.api = ServiceFactory.getAccountService();
        this.schedulers = ServiceFactory.getSchedulerProvider();
        this.subscriptions = new CompositeSubscription();
    }

    @Override
    public void release() {
        // Stops pending requests so their callbacks no longer reach the view; the fragment calls
        // this from onDestroyView.
        subscriptions.unsubscribe();
    }

    @Override
    public void register(String account, String captcha, String pwd, String captchaType) {
        RegisterRequest request = new RegisterRequest();
        request.needCaptcha = true;
        // The account kind picks the field to fill and the default captcha channel. An account
        // that is neither a phone number nor an email leaves both fields and captchaType unset.
        if (InputValidator.isPhone(account)) {
            request.phone = account;
            request.captchaType = "sms";
        } else if (InputValidator.isEmail(account)) {
            request.email = account;
            request.captchaType = "email";
        }
        // A non-empty explicit captchaType wins over the derived one, e.g. a phone account with
        // captchaType "email" still sends "email".
        if (!TextUtils.isEmpty(captchaType)) {
            request.captchaType = captchaType;
        }
        request.password = PasswordHelper.encrypt(pwd);
        request.captcha = captcha;
        request.appkey = AccountConstant.getAppKey();
        request.agree = true;
        // The region is the device country's name in English, e.g. "United States" for an en_US
        // default locale.
        request.region = Locale.getDefault().getDisplayCountry(Locale.ENGLISH);
        // The call runs on the io scheduler and the result is observed on the main scheduler, so
        // the view callbacks run where UI updates are expected.
        Subscription subscription = api
                .register(request)
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .subscribe(new Subscriber() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Object response) {
                        // The raw Subscriber receives Object, so the response is cast to
                        // BaseResponse here.
                        handleResult((BaseResponse) response);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("PwdPresenterImpl", "pwd fail:" + e.getMessage());
                        // Transport failures show a generic network message. A rejection from the
                        // server instead reaches the view with its own errorMsg through
                        // handleResult.
                        view.onError(context.getString(R.string.network_error));
                    }

                    public void handleResult(BaseResponse response) {
                        if (response.isSuccess()) {
                            view.onSuccess();
                        } else {
                            view.onError(response.errorMsg);
                        }
                    }
                });
        subscriptions.add(subscription);
    }

    @Override
    public void resetPassword(String account, String captcha, String pwd) {
        // Uses the same account routing as register, but has no captchaType override and sets no
        // agree or region fields.
        ResetPwdRequest request = new ResetPwdRequest();
        request.needCaptcha = true;
        if (InputValidator.isPhone(account)) {
            request.phone = account;
            request.captchaType = "sms";
        } else if (InputValidator.isEmail(account)) {
            request.email = account;
            request.captchaType = "email";
        }
        request.password = PasswordHelper.encrypt(pwd);
        request.captcha = captcha;
        request.appkey = AccountConstant.getAppKey();
        Subscription subscription = this.api
                .resetPassword(request)
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .subscribe(new Subscriber() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Object o) {
                        handleResult((BaseResponse) o);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("PwdPresenterImpl", "pwd fail:" + e.getMessage());
                        view.onError(context.getString(R.string.network_error));
                    }

                    public void handleResult(BaseResponse response) {
                        if (response.isSuccess()) {
                            view.onSuccess();
                        } else {
                            view.onError(response.errorMsg);
                        }
                    }
                });
        subscriptions.add(subscription);
    }

    @Override
    public void login(String account, String pwd) {
        // Login sends no captcha, and the app key goes in the app field rather than appkey.
        LoginRequest request = new LoginRequest();
        if (InputValidator.isPhone(account)) {
            request.phone = account;
        } else if (InputValidator.isEmail(account)) {
            request.email = account;
        }

        request.password = PasswordHelper.encrypt(pwd);
        request.app = AccountConstant.getAppKey();
        Subscription subscription = this.api
                .login(request)
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .subscribe(new Subscriber() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Object o) {
                        handleResult((LoginResponse) o);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("PwdPresenterImpl", "login fail:" + e.getMessage());
                        // Failures go to onErrorAndReturn, so the fragment shows the message and
                        // then opens the account intent, unlike the other flows, which stay on the
                        // page.
                        view.onErrorAndReturn(context.getString(R.string.network_error));
                    }

                    public void handleResult(LoginResponse response) {
                        if (response.isSuccess()) {
                            // Local values fill in blanks in the server profile. For example, an
                            // empty server nickName and a local nickName "abc" give
                            // online.nickName "abc" and set needModify.
                            AccountInfo2 local = AccountPrefsStore.load();
                            AccountInfo2 online = AccountInfo2.from(response.result);
                            // When both profiles exist, the merged one is saved. With no local
                            // profile, the server profile is saved as it is. With a local profile
                            // but a null server profile, nothing is saved.
                            if (local != null && online != null) {
                                boolean needModify = false;
                                if (TextUtils.isEmpty(online.headUrl) && !TextUtils
                                        .isEmpty(local.headUrl)) {
                                    online.headUrl = local.headUrl;
                                    needModify = true;
                                }
                                if (TextUtils.isEmpty(online.nickName) && !TextUtils
                                        .isEmpty(local.nickName)) {
                                    online.nickName = local.nickName;
                                    needModify = true;
                                }

                                if (TextUtils.isEmpty(online.email) && !TextUtils
                                        .isEmpty(local.email)) {
                                    online.email = local.email;
                                    needModify = true;
                                }
                                // Pushing the filled-in fields back to the server is a separate
                                // request; its outcome does not change this login's result.
                                if (needModify) {
                                    //cover local data to server.
                                    updateUserInfo(online);
                                }
                                //replace local now.
                                AccountPrefsStore.save(online);
                            } else if (local == null) {
                                AccountPrefsStore.save(online);
                            }

                            // The view is told first, then AccountManager's login hook runs.
                            view.onComplete();
                            AccountManager.getInstance().onLogin();
                        } else {
                            view.onErrorAndReturn(response.errorMsg);
                        }
                    }
                });
        subscriptions.add(subscription);
    }

    /**
     * Null profiles are skipped. The update's response is ignored and errors are only logged. Its
     * subscription shares the composite, so release() cancels it too.
     */
    private void updateUserInfo(AccountInfo2 account) {
        if (account != null) {
            Subscription modifySubscription = api.updateUserInfo(account)
                    .subscribeOn(schedulers.io())
                    .observeOn(schedulers.main())
                    .subscribe(response -> {
                        onEmptyResult(response);
                    }, error -> {
                        logModifyError(error);
                    });
            subscriptions.add(modifySubscription);
        }
    }

    private static void onEmptyResult(BaseResponse response) {
    }

    private static void logModifyError(Throwable error) {
        Logger.error("PwdPresenterImpl", "modify fail", error);
    }

    @Override
    public void bindThirdParty(String account, String captcha, String pwd, String thirdPartyType,
                               String uid) {
        // Links the third-party type and uid to the account. The app key is sent in the source
        // field, and a captcha is included, unlike login.
        ThirdPartyLoginRequest request = new ThirdPartyLoginRequest();
        if (InputValidator.isPhone(account)) {
            request.phone = account;
        } else if (InputValidator.isEmail(account)) {
            request.email = account;
        }
        request.password = PasswordHelper.encrypt(pwd);
        request.captcha = captcha;
        request.type = thirdPartyType;
        request.uid = uid;
        request.source = AccountConstant.getAppKey();
        Subscription subscription = this.api
                .thirdPartyLogin(request)
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .subscribe(new Subscriber() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Object o) {
                        handleResult((BaseResponse) o);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("PwdPresenterImpl", "login fail:" + e.getMessage());
                        // Failures use onError, leaving the user on the password page to try
                        // again.
                        view.onError(context.getString(R.string.network_error));
                    }

                    public void handleResult(BaseResponse response) {
                        if (response.isSuccess()) {
                            view.onSuccess();
                        } else {
                            view.onError(response.errorMsg);
                        }
                    }
                });
        subscriptions.add(subscription);
    }
}
