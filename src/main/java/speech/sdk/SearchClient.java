/*
 * Adapts the base service client to the search service. The base class calls connect to ask the
 * broker for the service, then createServiceInterface to wrap the binder it receives. search sends
 * a OneboxRequest through that interface with a one-shot callback. The callback turns the response
 * into a SearchResultImpl and hands it to the SearchCall.
 */
package speech.sdk;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;

import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.search.OneboxRequest;
import com.torsazo.android.search.internal.OneboxSearchResponse;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The client's connection to the search service, reached through the service's broker: each
 * search goes to the service with a callback that sets the call's result.
 */
public class SearchClient extends BaseServiceClient {

    public SearchClient(Context context, Looper looper,
            TorsazoApiClient.ConnectionCallbacks connectionCallbacks,
            TorsazoApiClient.OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, connectionCallbacks, connectionFailedListener, new String[0]);
    }

    @Override
    protected IInterface createServiceInterface(IBinder binder) {
        // search later casts getService() to SearchService2, so this wrapper and that cast must
        // agree.
        return SearchService2.Stub.asInterface(binder);
    }

    @Override
    protected void connect(MmsServiceBroker2 broker, Callback callback) throws RemoteException {
        // Asks the broker for the search service under this app's package name, passing the base
        // client's callback.
        broker.brokerSearchService(callback, 0, getContext().getPackageName());
    }

    @Override
    protected String getServiceDescriptor() {
        return "com.torsazo.android.search.internal.ISearchService";
    }

    @Override
    protected String getServiceAction() {
        return "com.torsazo.android.search.BIND";
    }

    /**
     * getService() must already hold the connected search interface; otherwise the cast or the
     * call fails. The result comes later through the callback, not from this method, and a
     * RemoteException from sending is passed up.
     */
    public void search(final SearchCall call, OneboxRequest request) throws RemoteException {
        ((SearchService2) getService()).search(new OneboxCallback.Stub() {
            @Override
            public void onResult(OneboxSearchResponse response) {
                // A null response still settles the call, with status code 8, no data and an empty
                // message id, so the call is never left without a result.
                call.setResult(response == null
                        ? new SearchResultImpl(new Status(8), null, "", null)
                        : new SearchResultImpl(new Status(response.getStatus()), response.getData(),
                                response.getMsgId(), response.getSemantic()));
            }
        }, request);
    }

    /**
     * Immutable: data is kept as a JSON string and parsed again on each getData call.
     */
    public static class SearchResultImpl implements OneboxApi.OneboxResult {
        private final Status status;
        private final String data;
        private final String msgId;
        private final String semantic;

        public SearchResultImpl(Status status, String data, String msgId, String semantic) {
            this.status = status;
            this.data = data;
            this.msgId = msgId;
            this.semantic = semantic;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public String getMsgId() {
            return msgId;
        }

        @Override
        public String getSemantic() {
            return semantic;
        }

        /** The result items, or null when there are none or they don't parse. */
        @Override
        public JSONArray getData() {
            try {
                // Each call builds a new JSONArray, so a caller changing it does not affect later
                // calls.
                return data == null ? null : new JSONArray(data);
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
