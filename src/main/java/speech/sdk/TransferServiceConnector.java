/*
 * Base for view models that talk to the transfer service: onStart binds the service, and each time
 * the bound binder changes, the subscriptions made for the previous binder are cleared and
 * onServiceConnected runs with the new one. Those per-binder subscriptions live in a composite
 * that ends with the view model's own set. Subclasses that override onStart must call super, or no
 * binding happens.
 */
package speech.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torsazo.companion.music.service.TransferService;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

public abstract class TransferServiceConnector extends ViewModel {

    private final Context context;

    private TransferService.LocalBinder binder;
    private CompositeSubscription binderSubscriptions;

    public TransferServiceConnector(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @CallSuper
    @Override
    protected void onStart(CompositeSubscription subscriptions) {
        binderSubscriptions = new CompositeSubscription();
        subscriptions.add(binderSubscriptions);

        subscriptions.add(observeService().subscribe(new Action1<TransferService.LocalBinder>() {
            @Override
            public void call(TransferService.LocalBinder service) {
                bindService(service);
            }
        }));
    }

    /**
     * Disconnect events and binders of another type both map to null, which bindService treats as
     * losing the service.
     */
    protected Observable<TransferService.LocalBinder> observeService() {
        Intent intent = new Intent(context, TransferService.class);
        return RxServiceConnection.bind(context, intent, Context.BIND_AUTO_CREATE)
                .map(new Func1<RxServiceConnection.Event, TransferService.LocalBinder>() {
                    @Override
                    public TransferService.LocalBinder call(RxServiceConnection.Event result) {
                        return extractService(result);
                    }
                });
    }

    @Nullable
    private TransferService.LocalBinder extractService(RxServiceConnection.Event result) {
        if (result instanceof RxServiceConnection.Disconnected) {
            return null;
        } else {
            IBinder ib = ((RxServiceConnection.Connected) result).binder;
            if (ib instanceof TransferService.LocalBinder) {
                return (TransferService.LocalBinder) ib;
            } else {
                return null;
            }
        }
    }

    private void bindService(TransferService.LocalBinder newBinder) {
        // Repeated events for the current binder, or null while already unbound, change nothing.
        if (newBinder == binder) {
            // Nothing to do
            return;
        }

        // Drops the previous binder's subscriptions before switching; this also runs the hook
        // below, which resets binder to null.
        binderSubscriptions.clear();

        if (newBinder == null) {
            // Nothing to do
            return;
        }

        binder = newBinder;
        onServiceConnected(newBinder, binderSubscriptions);
        // Clearing the set resets binder to null, so after a disconnect the next binder is always
        // handled, even if it is the same object as before.
        binderSubscriptions.add(Subscriptions.create(new Action0() {
            @Override
            public void call() {
                binder = null;
            }
        }));
    }

    protected abstract void onServiceConnected(@NonNull TransferService.LocalBinder service, CompositeSubscription subscriptions);
}
