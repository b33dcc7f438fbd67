package speech.sdk;

import rx.subscriptions.CompositeSubscription;

/**
 * The model of a music page: between start and stop, onStart has its sources subscribed into a
 * group that stop releases.
 */
public abstract class ViewModel extends BasePresenter2 {

    @Override
    protected void onLoad(CompositeSubscription subscriptions) {
        onStart(subscriptions);
    }

    protected void onStart(CompositeSubscription subscriptions) {
    }
}
