/*
 * Turns view clicks and long clicks into RxJava observables and looks up child views with an
 * unchecked cast. Each subscription installs a listener on the view and removes it on unsubscribe.
 * These streams never complete or error.
 */
package speech.sdk;

import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.view.View;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

public class ViewObservables {

    /**
     * The cast is unchecked, so a wrong target type fails with a ClassCastException where the
     * result is assigned, not here.
     */
    public static <T> T findView(@NonNull View rootView, @IdRes int id) {
        return (T) rootView.findViewById(id);
    }

    public static Observable<View> clicks(@NonNull final View target) {
        return Observable.create(new Observable.OnSubscribe<View>() {

            @Override
            public void call(Subscriber<? super View> subscriber) {
                final Subscriber<? super View> finalSubscriber = subscriber;

                // A view holds only one click listener, so a second subscription replaces the
                // first one's listener, and unsubscribing either clears it.
                target.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!finalSubscriber.isUnsubscribed()) {
                            finalSubscriber.onNext(target);
                        }
                    }
                });

                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        target.setOnClickListener(null);
                    }
                }));
            }
        });
    }

    public static Observable<View> longClicks(@NonNull final View target) {
        return Observable.create(new Observable.OnSubscribe<View>() {

            @Override
            public void call(Subscriber<? super View> subscriber) {
                final Subscriber<? super View> s = subscriber;
                target.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!s.isUnsubscribed()) {
                            s.onNext(target);
                        }
                        // Returning true consumes the long press, so no ordinary click follows it.
                        return true;
                    }
                });
                s.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        target.setOnLongClickListener(null);
                    }
                }));
            }
        });
    }
}
