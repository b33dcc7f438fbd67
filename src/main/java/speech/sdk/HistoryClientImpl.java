/*
 * Wraps the Fitness History client in blocking calls behind a single shared instance. Read, insert
 * and delete first make sure some account is signed in, doing a silent sign-in if needed, then
 * wait up to five minutes for the task. Reads are cached by data-type set and by start and end
 * minute, through soft references that also expire ten seconds after creation. A cached result is
 * served only while its data is non-null. Insert and delete outcomes become FitStatusImpl, whose
 * code is always 0.
 */
package speech.sdk;

import android.content.Context;
import android.os.SystemClock;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;

import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import mms.GoogleFitManager;

class HistoryClientImpl implements HistoryClient<FitReadResult, FitStatus, DataDeleteRequest, DataReadRequest> {
    /**
     * ConcurrentHashMap lets evictStaleCache remove entries while iterating. Keys use whole
     * minutes, so requests starting at 10:00:20 and at 10:00:50, with the same end minute and
     * types, share an entry.
     */
    private final Map<CacheKey, CacheEntry<FitReadResultImpl>> cache = new ConcurrentHashMap<>();

    @Override
    public FitReadResult read(Context context, DataReadRequest request) {
        return readData(context, request);
    }

    @Override
    public FitStatus insert(Context context, DataSet dataSet) {
        return insertData(context, dataSet);
    }

    @Override
    public FitStatus delete(Context context, DataDeleteRequest request) {
        return deleteData(context, request);
    }


    /**
     * The Holder class defers construction to the first call, and class initialisation makes it
     * happen once.
     */
    public static HistoryClientImpl getInstance() {
        return HistoryClientImpl.Holder.INSTANCE;
    }

    private HistoryClientImpl() {
    }

    /**
     * ensureSignedIn checks GoogleSignInHelper's last account, while the delete itself uses
     * GoogleFitManager's account.
     */
    public FitStatus deleteData(final Context context, DataDeleteRequest request) {

        if (!ensureSignedIn(context)) {
            // A not-signed-in result has success false and code 0; only its message sets it apart.
            return new HistoryClientImpl.FitStatusImpl("Not login");
        }
        Logger.logFormat("HistoryClientImpl", "Delete request %s", request);
        return toStatus(FitHistoryApi.getHistoryClient(context,
                GoogleFitManager.getInstance(context).getSignInAccount()).deleteData(request),
                "Delete data error");
    }

    public FitStatus insertData(final Context context, DataSet ds) {

        if (!ensureSignedIn(context)) {
            return new HistoryClientImpl.FitStatusImpl("Not login");
        }
        Logger.logFormat("HistoryClientImpl", "Insert data %s", ds);
        // Insert uses the last signed-in account from GoogleSignInHelper.
        return toStatus(FitHistoryApi.getHistoryClient(context,
                GoogleSignInHelper.getLastSignedInAccount(context)).insertData(ds),
                "Insert data error");

    }

    public FitReadResult readData(Context context, DataReadRequest request) {
        Logger.logFormat("HistoryClientImpl", "Read request %s", request);
        // Only the data types and the start and end minutes form the key, so two requests that
        // differ in other options, such as aggregation or bucketing, share a cache entry.
        CacheKey key = new CacheKey(request.getDataTypes(), request.getStartTime(TimeUnit.MINUTES), request.getEndTime(TimeUnit.MINUTES));
        CacheEntry<FitReadResultImpl> entry = cache.get(key);
        FitReadResultImpl result = entry == null ? null : entry.get();

        // A hit needs an entry that has not been collected, is at most ten seconds old, and holds
        // data.
        if (result != null && result.data != null) {
            Logger.debug("HistoryClientImpl", "Use cache");
            return result;
        } else {
            // Cache miss
            if (!ensureSignedIn(context)) {
                // The empty result is not cached. Its data set lookups return empty sets, and its
                // status reports failure with code 0.
                return new FitReadResultImpl();
            }
            FitTask<FitDataResult> task = FitHistoryApi.getHistoryClient(context,
                    GoogleSignInHelper.getLastSignedInAccount(context)).readData(request);
            result = new FitReadResultImpl();
            try {
                // If the wait throws, including after five minutes, the result is returned with
                // null data and nothing is cached. A null value returned normally is still cached
                // but never served, because a hit requires data.
                result.setData(FitTasks.awaitFor(task, 5, TimeUnit.MINUTES));
                // Eviction runs before the put, so the new entry is never a candidate for removal.
                evictStaleCache();
                cache.put(key, new CacheEntry<>(result));
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                Logger.logThrowable("HistoryClientImpl", "Read data exception", e);
            }

            return result;
        }
    }


    /**
     * success is copied from the task only when the wait returns. If the wait throws, success
     * stays false and the message is the wait exception's. A task exception's message is copied
     * even when the wait returned normally.
     */
    private FitStatus toStatus(FitTask<Void> fitTask, String errorMessage) {
        FitStatusImpl status = new FitStatusImpl();
        try {
            FitTasks.awaitFor(fitTask, 5, TimeUnit.MINUTES);
            status.success = fitTask.isSuccessful();
            if (fitTask.getException() != null) {
                status.errorMsg = fitTask.getException().getMessage();
            }
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            Logger.logThrowable("HistoryClientImpl", errorMessage, e);
            status.errorMsg = e.getMessage();
        }
        return status;
    }


    /**
     * An existing account passes without any scope check. The silent sign-in asks only for email
     * and profile, and its outcome is judged by checking the last account again, not by the task
     * result.
     */
    private boolean ensureSignedIn(Context context) {
        GoogleSignInAccount googleSignInAccount = GoogleSignInHelper.getLastSignedInAccount(context);
        if (googleSignInAccount == null) {
            FitTask<GoogleSignInAccount> fitTask =
                    GoogleSignInHelper.getClient(context, new GoogleSignInOptions.Builder()
                            .requestEmail()
                            .requestProfile()
                            .build()
                    )
                            .silentSignIn();
            try {
                FitTasks.await(fitTask);
            } catch (ExecutionException | InterruptedException e) {
                Logger.logThrowable("HistoryClientImpl", "Login fail", e);
            }
            if (GoogleSignInHelper.getLastSignedInAccount(context) == null) {
                Logger.error("HistoryClientImpl", "Login fail");
                return false;
            }
        }
        return true;
    }

    /**
     * Runs only when more than four entries exist, and removes only entries that were collected or
     * are older than ten seconds. With five fresh entries nothing is removed, so the map can hold
     * more than four.
     */
    private void evictStaleCache() {
        if (cache.size() > 4) {
            for (CacheKey key : cache.keySet()) {
                CacheEntry<FitReadResultImpl> entry = cache.get(key);

                if (entry != null && entry.get() == null) {
                    cache.remove(key);
                } else if (entry == null) {
                    cache.remove(key);
                }
            }
        }
    }

    /**
     * getCode always returns 0, so callers can tell these results apart only by isSuccess and
     * getErrorMsg.
     */
    static final class FitStatusImpl implements FitStatus {
        private boolean success;
        private String errorMsg;

        FitStatusImpl() {

        }

        FitStatusImpl(String errorMsg) {
            this.errorMsg = errorMsg;
        }

        @Override
        public boolean isSuccess() {
            return success;
        }

        @Override
        public String getErrorMsg() {
            return errorMsg;
        }

        @Override
        public int getCode() {
            return 0;
        }

        @Override
        public String toString() {
            return "FitStatusImpl{" +
                    "isSuccess=" + success +
                    ", errorMsg='" + errorMsg + '\'' +
                    '}';
        }
    }

    /**
     * Data types are stored as a set, so [steps, distance] and [distance, steps] give equal keys,
     * and duplicates collapse.
     */
    static final class CacheKey {
        private final HashSet<DataType> dataTypes = new HashSet<>();
        private final long startTime;
        private final long endTime;

        private CacheKey(List<DataType> dataTypes, long startTime, long endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.dataTypes.addAll(dataTypes);
        }

        @Override
        public boolean equals(Object obj) {
            // Object.equals is identity, so this is a shortcut for the same instance.
            if (super.equals(obj)) {
                return true;
            }
            if (obj instanceof CacheKey &&
                    startTime == ((CacheKey) obj).startTime &&
                    endTime == ((CacheKey) obj).endTime) {
                HashSet<DataType> other = ((CacheKey) obj).dataTypes;
                if (other.size() != dataTypes.size()) {
                    return false;
                }

                for (DataType dataType : other) {
                    if (!dataTypes.contains(dataType)) {
                        return false;
                    }
                }

                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Equal keys have equal sets and times, so they hash alike. Start and end are summed
            // first, so swapping them gives the same hash but not an equal key.
            return dataTypes.hashCode() + hashLong(startTime + endTime);
        }

        private static int hashLong(long l) {
            return (int) (l ^ (l >>> 32));
        }
    }

    /**
     * Soft reference with a ten-second lifetime measured by elapsedRealtime, which keeps counting
     * through sleep and ignores wall-clock changes. An entry created at 5000 ms returns null from
     * 15001 ms on, even if the object is still reachable.
     */
    static final class CacheEntry<T> extends SoftReference<T> {
        private final long createdAt = SystemClock.elapsedRealtime();

        CacheEntry(T t) {
            super(t);
        }

        @Override
        public T get() {
            T t = super.get();
            if (t != null && (SystemClock.elapsedRealtime() - createdAt) > 10000) {
                return null;
            }
            return t;
        }
    }

    static final class Holder {
        private static final HistoryClientImpl INSTANCE = new HistoryClientImpl();
    }
}
