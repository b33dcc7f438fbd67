/*
 * Registers the search API with the client framework: KEY identifies it, BUILDER creates a
 * SearchClient connection for a given context and looper, and API pairs the two, while ONEBOX
 * exposes the onebox search entry point.
 */
package speech.sdk;

import android.content.Context;
import android.os.Looper;

import com.torsazo.android.common.api.Api;
import com.torsazo.android.common.api.TorsazoApiClient;

public class SearchApi {
    public static final Api.Key<SearchClient> KEY =
            new Api.Key<SearchClient>("Search.API");
    private static final Api.Builder<SearchClient> BUILDER =
            new Api.Builder() {
                @Override
                public int getPriority() {
                    return Integer.MAX_VALUE - 1;
                }

                public SearchClient createConnection(Context context, Looper looper,
                        TorsazoApiClient.ConnectionCallbacks callbacks,
                        TorsazoApiClient.OnConnectionFailedListener onConnectionFailedListener) {
                    return new SearchClient(context, looper, callbacks, onConnectionFailedListener);
                }

                // The framework calls build, which only forwards to createConnection, so both
                // paths produce the same kind of SearchClient.
                @Override
                public Api.Connection build(Context context, Looper mainLooper,
                        TorsazoApiClient.ConnectionCallbacks connectionCallbacks,
                        TorsazoApiClient.OnConnectionFailedListener onConnectionFailedListener) {
                    return this
                            .createConnection(context, mainLooper, connectionCallbacks, onConnectionFailedListener);
                }
            };

    public static final Api API =
            new Api(SearchApi.BUILDER, SearchApi.KEY);
    public static final OneboxApi ONEBOX = new SearchApiImpl();
}
