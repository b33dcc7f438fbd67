package speech.sdk;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * The subscriptions of one owner (a page or a service): each source is observed on the main
 * thread, its errors logged under the owner's name; clear drops them all, unsubscribeAll for good.
 */
public class SubscriptionHolder {

    private final String owner;
    private CompositeSubscription subscriptions = new CompositeSubscription();

    public SubscriptionHolder(Object owner) {
        this.owner = owner.getClass().getSimpleName();
    }

    public <T> Subscription subscribe(Observable<T> source, Action1<? super T> onNext) {
        Subscription subscription = source.observeOn(AndroidSchedulers.mainThread())
                .subscribe(onNext, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        Logger4.tag(owner).e(e, "Subscription failed");
                    }
                });
        subscriptions.add(subscription);
        return subscription;
    }

    public void clear() {
        subscriptions.clear();
    }

    public void unsubscribeAll() {
        subscriptions.unsubscribe();
        subscriptions = new CompositeSubscription();
    }
}
