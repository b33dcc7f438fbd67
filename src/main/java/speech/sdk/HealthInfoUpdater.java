/*
 * Sends an edited AccountInfo2 to the account service and shows a short toast when the response
 * reports success. The request is subscribed on the IO scheduler and observed on the main
 * scheduler, so the toast is made on the main thread.
 */
package speech.sdk;

import android.content.Context;
import android.widget.Toast;

import com.torsazo.companion.R;

import rx.Subscription;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * Used to handle health info update backend request
 */
public class HealthInfoUpdater {

    private final AccountService healthApi;
    private final SchedulerProvider schedulers;
    private final CompositeSubscription subscriptions;
    /**
     * The context is kept only to build the success toast and read its string.
     */
    private Context context;

    public HealthInfoUpdater(Context context) {
        healthApi = ServiceFactory.getAccountService();
        schedulers = ServiceFactory.getSchedulerProvider();
        subscriptions = new CompositeSubscription();
        this.context = context;
    }

    public void updateHealthInfo(AccountInfo2 accountInfo) {
        Subscription subscription = healthApi.updateAccountInfo(
                accountInfo
        )
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .subscribe(new Action1<BaseResponse>() {

                    @Override
                    public void call(BaseResponse response) {
                        // A response that arrives but does not report success shows nothing.
                        if (response.isSuccess()) {
                            Toast.makeText(context,context.getString(R.string.health_update_success),Toast.LENGTH_SHORT).show();
                        }
                    }

                }, new Action1<Throwable>() {

                    @Override
                    public void call(Throwable throwable) {
                        // Failed requests show nothing, like unsuccessful responses.
                    }

                });

        // The composite keeps a reference to every request started through this updater.
        subscriptions.add(subscription);
    }

}
