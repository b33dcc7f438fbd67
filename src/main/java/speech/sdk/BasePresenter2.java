package speech.sdk;

import rx.subscriptions.CompositeSubscription;

/**
 * The model behind a health page: between start and stop, onLoad (or onSubscribe) has its sources
 * subscribed into one group, which stop releases. A page fragment makes it in createModel and
 * hands it to its DetailView.
 */
public abstract class BasePresenter2 {
    private CompositeSubscription subscriptions;

    /** Subscribes the sources; a second start before stop does nothing. */
    public void start() {
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
            onLoad(subscriptions);
        }
    }

    public void init() {
        start();
    }

    /** Releases every subscription that onLoad made; start subscribes again. */
    public void stop() {
        if (subscriptions != null) {
            subscriptions.clear();
            subscriptions = null;
        }
    }

    public void destroy() {
        stop();
    }

    public void dispose() {
        destroy();
    }

    /** Adds the model's subscriptions to the group; by default onSubscribe does. */
    protected void onLoad(CompositeSubscription subscriptions) {
        onSubscribe(subscriptions);
    }

    protected void onSubscribe(CompositeSubscription subscriptions) {
    }
}
