/*
 * Provides the base of each API call as a one-shot result slot. Whichever of setResult, fail,
 * cancel or a timeout comes first fixes the result; the latch then releases waiting await calls,
 * and any registered callback is posted to the main thread. Later results are dropped, and after a
 * cancel no callback runs.
 */
package speech.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.torsazo.android.common.api.Api;
import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.android.common.api.Status;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TaskLib {

    /**
     * One API call: TorsazoApiClient.setResult runs execute on the connection of its Api, and the
     * service answers with setResult. The call is its own PendingResult: await blocks until the
     * result is set, a ResultCallback gets it on the main looper.
     */
    public abstract static class ApiCallBase<R extends Result, A extends Api.Connection> implements PendingResult<R> {
        private final Api.Key<A> key;
        private final CountDownLatch latch = new CountDownLatch(1);
        private final Handler handler = new Handler(Looper.getMainLooper());
        private volatile R result;
        private ResultCallback<R> callback;
        private volatile boolean canceled;

        protected ApiCallBase(Api.Key<A> key) {
            this.key = key;
        }

        public Api.Key<A> getKey() {
            return key;
        }

        protected abstract void execute(Api.Connection connection) throws RemoteException;

        protected abstract Result createFailedResult(Status status);

        /**
         * A RemoteException or RuntimeException from execute becomes a failed result with
         * ST_INTERNAL_ERROR, so waiters are released instead of blocking.
         */
        public void run(Api.Connection connection) {
            try {
                execute(connection);
            } catch (RemoteException | RuntimeException e) {
                Logger.e("ApiCall", "call failed on " + key, e);
                fail(Status.ST_INTERNAL_ERROR);
            }
        }

        public void fail(Status status) {
            // The cast is unchecked: if createFailedResult returns something other than R, the
            // ClassCastException shows up only where the caller uses the result.
            setResult((R) createFailedResult(status));
        }

        public void setResult(R result) {
            final ResultCallback<R> resultCallback;
            synchronized (this) {
                // The first result wins. If a result is already set or the call was canceled, this
                // returns at once, so an answer arriving after a timeout is dropped.
                if (this.result != null || canceled) {
                    return;
                }
                this.result = result;
                // The callback is read under the same lock that sets the result, so a callback
                // registered concurrently is posted once, either here or by setResultCallback.
                resultCallback = callback;
            }
            latch.countDown();
            if (resultCallback != null) {
                deliver(resultCallback);
            }
        }

        private void deliver(final ResultCallback<R> resultCallback) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!canceled) {
                        resultCallback.onResult(result);
                    }
                }
            });
        }

        @Override
        public R await() {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored, and the call fails with status code 14, so a
                // result is always in place before returning.
                fail(new Status(14));
            }
            return result;
        }

        @Override
        public R await(long time, TimeUnit unit) {
            try {
                // On timeout the call fails with ST_TIMEOUT. If a result arrived just before, fail
                // does nothing and that result is returned instead.
                if (!latch.await(time, unit)) {
                    fail(Status.ST_TIMEOUT);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail(new Status(14));
            }
            return result;
        }

        @Override
        public void cancel() {
            synchronized (this) {
                // A cancel after a result changes nothing. Otherwise it stores an ST_CANCELED
                // result and drops the callback, so waiters wake with that result and nothing is
                // delivered.
                if (result != null) {
                    return;
                }
                canceled = true;
                callback = null;
                result = (R) createFailedResult(Status.ST_CANCELED);
            }
            latch.countDown();
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setResultCallback(ResultCallback<R> callback) {
            synchronized (this) {
                // A canceled call ignores new callbacks. Otherwise the callback is kept and, if
                // the result has already arrived, posted at once.
                if (canceled) {
                    return;
                }
                this.callback = callback;
                if (result == null) {
                    return;
                }
            }
            deliver(callback);
        }

        @Override
        public void setResultCallback(ResultCallback<R> callback, long time, TimeUnit unit) {
            setResultCallback(callback);
            // The timeout fires after time in the given unit; for example, 5 SECONDS posts after
            // 5000 ms. If a result is already set by then, fail does nothing.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fail(Status.ST_TIMEOUT);
                }
            }, unit.toMillis(time));
        }
    }
}
