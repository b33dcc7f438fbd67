package speech.sdk;

import android.content.Context;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;

/**
 * Google Fit's history: reads, inserts and deletes. getInstance gives the shared client, and
 * execute sends a request to the call that its type names.
 */
public interface HistoryClient<R, S, D, Q> {
    R read(Context context, Q request);

    S insert(Context context, DataSet dataSet);

    S delete(Context context, D request);

    static HistoryClient<FitReadResult, FitStatus, DataDeleteRequest, DataReadRequest> getInstance() {
        return HistoryClientFactory.create();
    }

    /**
     * A DataSet is inserted, a DataDeleteRequest deletes, any other request is read.
     */
    @SuppressWarnings("unchecked")
    default Object execute(Context context, Object request) {
        if (request instanceof DataSet) {
            return insert(context, (DataSet) request);
        } else if (request instanceof DataDeleteRequest) {
            return delete(context, (D) request);
        }
        return read(context, (Q) request);
    }
}
