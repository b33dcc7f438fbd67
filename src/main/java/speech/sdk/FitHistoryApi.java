/*
 * Holds a HistoryClient bound to one account and wraps each of its Tasks in a FitTask, so callers
 * block on it with FitTasks.await; readData also maps the raw response into a FitDataResult.
 */
package speech.sdk;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;

/**
 * Google Fit's history client for a signed-in account, its calls as FitTasks.
 */
public class FitHistoryApi {
    private final com.google.android.gms.fitness.HistoryClient client;

    /**
     * Private: instances come only from getHistoryClient.
     */
    private FitHistoryApi(com.google.android.gms.fitness.HistoryClient client) {
        this.client = client;
    }

    public static FitHistoryApi getHistoryClient(Context context, GoogleSignInAccount account) {
        return new FitHistoryApi(Fitness.getHistoryClient(context, account));
    }

    public FitTask<FitDataResult> readData(DataReadRequest request) {
        // continueWith runs once the read ends; task.getResult() throws if the read failed, so the
        // returned task fails as well instead of yielding a FitDataResult.
        return new FitTask<>(client.readData(request).continueWith(task -> new FitDataResult(task.getResult())));
    }

    public FitTask<Void> insertData(DataSet dataSet) {
        // A Void result: success or failure is all the caller learns.
        return new FitTask<>(client.insertData(dataSet));
    }

    public FitTask<Void> deleteData(DataDeleteRequest request) {
        return new FitTask<>(client.deleteData(request));
    }
}
