/*
 * Runs a search by returning an anonymous SearchCall through the client's setResult. The call
 * casts the connection to SearchClient and forwards the request, passing itself as the callback,
 * and failed calls produce a SearchResultImpl.
 */
package speech.sdk;

import android.os.RemoteException;

import com.torsazo.android.common.api.Api;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.search.OneboxRequest;

public class SearchApiImpl implements OneboxApi {
    @Override
    public PendingResult<OneboxResult> search(TorsazoApiClient apiClient,
            final OneboxRequest request) {
        return apiClient.setResult(new SearchCall() {
            @Override
            protected void execute(Api.Connection connection) throws RemoteException {
                // Forwards to the typed overload below, because SearchCall is typed to
                // SearchClient connections.
                execute((SearchClient) connection);
            }

            protected void execute(SearchClient client) throws RemoteException {
                // Passes this call as the callback, so the search result is delivered to it.
                client.search(this, request);
            }

            @Override
            protected Result createFailedResult(Status status) {
                return createFailedOneboxResult(status);
            }

            protected OneboxResult createFailedOneboxResult(Status status) {
                // Builds the failure result with an empty string and null for the other fields.
                return new SearchClient.SearchResultImpl(new Status(8),
                        null, "", null);
            }
        });
    }
}
