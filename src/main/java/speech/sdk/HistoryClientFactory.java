/*
 * Returns the shared HistoryClientImpl, typed with the Fitness request, result and status types it
 * handles.
 */
package speech.sdk;

import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;

public class HistoryClientFactory {
    public static HistoryClient<FitReadResult, FitStatus, DataDeleteRequest, DataReadRequest> create() {
        return HistoryClientImpl.getInstance();
    }
}
