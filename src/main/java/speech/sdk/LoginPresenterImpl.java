/*
 * Connects an EmailSendView to the account service through RxJava 1. Each request subscribes on
 * the io scheduler, delivers on the main scheduler and joins one CompositeSubscription that
 * unsubscribe cancels together. Replies go through the handle methods to view callbacks. A fetch
 * ends in onCaptchaSent or onError, a check in navigateNext or scheduleResend, and a rebind in
 * onSuccess or hideProgress with a toast. restType is fixed at construction and sets the captcha
 * type of every check.
 */
package speech.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.torsazo.assistant.account.AccountConstant;
import com.torsazo.assistant.account.data.AccountManager;

import com.torsazo.companion.R;

import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class LoginPresenterImpl implements CaptchaPresenter {

    private Context context;
    private AccountService api;
    private SchedulerProvider schedulers;
    /**
     * In RxJava 1 a CompositeSubscription that has been unsubscribed immediately unsubscribes
     * anything added later, so this presenter cannot start working requests after unsubscribe.
     */
    private CompositeSubscription subscriptions;
    private String restType;
    private EmailSendView view;

    public LoginPresenterImpl(Context context, EmailSendView view, String restType) {
        this.context = context;
        this.view = view;
        this.restType = restType;

        api = ServiceFactory.getAccountService();
        schedulers = ServiceFactory.getSchedulerProvider();
        subscriptions = new CompositeSubscription();
    }

    @Override
    public void unsubscribe() {
        // The hasSubscriptions check skips the call when nothing was ever added, which leaves the
        // composite usable.
        if (subscriptions != null && subscriptions.hasSubscriptions()) {
            subscriptions.unsubscribe();
        }
    }

    @Override
    public void requestCaptcha(String email, String captchatype) {
        // The captcha type is supplied by the caller here, while checkCaptcha derives it from
        // restType.
        Subscription subscription = api.requestCaptcha(email, captchatype)
                            .subscribeOn(schedulers.io())
                            .observeOn(schedulers.main())
                            .subscribe(new Subscriber() {
                                @Override
                                public void onNext(Object o) {
                                    handleCaptchaResult((CaptchaResponse) o);
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    Logger.error("LoginPresenterImpl","captcha get error" + throwable.getMessage());
                                    // Any transport failure shows the generic request-failed text,
                                    // which moves the fragment to state 3.
                                    view.onError(context.getString(R.string.captcha_request_failed));
                                }

                                @Override
                                public void onCompleted() {

                                }
                            });
        subscriptions.add(subscription);
    }

    @Override
    public void checkCaptcha(String email, String captcha) {
        // Transport errors and rejected codes both end in scheduleResend, so the screen keeps
        // polling until a check succeeds or the screen's timeout cancels the loop.
        Subscription subscription = api.checkCaptcha(email,
                                AccountConstant.getCaptchaType(restType), captcha)
                            .subscribeOn(schedulers.io())
                            .observeOn(schedulers.main())
                            .subscribe(new Subscriber() {
                                @Override
                                public void onNext(Object o) {
                                    handleResult((BaseResponse) o);
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    Logger.error("LoginPresenterImpl","captcha get error" + throwable.getMessage());
                                    view.scheduleResend();
                                }

                                @Override
                                public void onCompleted() {

                                }
                            });
        subscriptions.add(subscription);
    }

    @Override
    public void rebindAccount(String account, String captcha) {
        // Only one of phone and email is filled in, as decided by InputValidator. If the account
        // matches neither, both stay unset and the request is still sent.
        RebindRequest request = new RebindRequest();
        request.captcha = captcha;
        request.usage = "rebind";

        if (InputValidator.isPhone(account)) {
            request.phone = account;
        } else if (InputValidator.isEmail(account)) {
            request.email = account;
        }
        request.captchatype = "receive";

        // Requires getAccountInfo() to return a non-null value; otherwise this line throws
        // NullPointerException before any request is made.
        String sessionId = AccountManager.getInstance().getAccountInfo().sessionId;
        Subscription subscription = api.rebindAccount(sessionId, request)
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        handleRebindResult((BaseResponse) o);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Logger.error("LoginPresenterImpl","rebind new account fail:" + throwable.getMessage());
                        // The failure is only shown as a toast, and the screen stays open with its
                        // loading indicator hidden.
                        Toast.makeText(context, R.string.rebind_account_fail, Toast.LENGTH_SHORT).show();
                        view.hideProgress();
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
        subscriptions.add(subscription);
    }

    /**
     * A rejected code is treated like a failed request: the view re-checks after its delay instead
     * of showing an error.
     */
    public void handleResult(BaseResponse result) {
        if (result.isSuccess()) {
            view.navigateNext();
        } else {
            view.scheduleResend();
        }
    }

    /**
     * On failure the server's errorMsg is shown as-is and the screen stays open; on success the
     * view closes its activity.
     */
    public void handleRebindResult(BaseResponse result) {
        if (result.isSuccess()) {
            Toast.makeText(context, R.string.rebind_account_success, Toast.LENGTH_SHORT).show();
            view.onSuccess();
        } else {
            Toast.makeText(context, result.errorMsg, Toast.LENGTH_SHORT).show();
            view.hideProgress();
        }
    }

    /**
     * A reply marked successful but with an empty captcha is still handled as a failure. Code 314
     * gives a retry label together with the email_exist toast, and every other error gives the
     * request-failed text.
     */
    public void handleCaptchaResult(CaptchaResponse captchaResponse) {
        if (captchaResponse.isSuccess()) {
            String captcha = captchaResponse.result.captcha;
            if (!TextUtils.isEmpty(captcha)) {
                view.onCaptchaSent(captcha);
            } else {
                view.onError(context.getString(R.string.captcha_request_failed));
            }
        } else {
            // 314: the email is already registered
            if (captchaResponse.getCode() == 314) {
                view.onError(context.getString(R.string.retry));
                Toast.makeText(context, R.string.email_exist, Toast.LENGTH_SHORT).show();
            } else {
                view.onError(context.getString(R.string.captcha_request_failed));
            }
        }
    }
}
