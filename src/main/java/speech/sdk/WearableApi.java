/*
 * Holds static singletons for the wearable API: a key named Wearable.API, an Api pairing that key
 * with a builder, and one implementation object each for the data, node, message and channel
 * interfaces. All of them are created once in the static initializer.
 */
package speech.sdk;

import android.content.Context;
import android.os.Looper;

import com.torsazo.android.common.api.Api;
import com.torsazo.android.common.api.TorsazoApiClient;

public class WearableApi {
    public static final Api.Key<NodeApiService> API_KEY;


    private static final Api.Builder<NodeApiService> BUILDER =
            new Api.Builder() {
                @Override
                public int getPriority() {
                    return Integer.MAX_VALUE;
                }

                public NodeApiService createConnection(Context context, Looper looper, TorsazoApiClient.ConnectionCallbacks connectionCallbacks, TorsazoApiClient.OnConnectionFailedListener connectionFailedListener){
                    return new NodeApiService(context, looper, connectionCallbacks, connectionFailedListener);
                }

                @Override
                public Api.Connection build(Context context, Looper looper,
                                        TorsazoApiClient.ConnectionCallbacks connectionCallbacks, TorsazoApiClient.OnConnectionFailedListener connectionFailedListener) {
                    return createConnection(context, looper, connectionCallbacks, connectionFailedListener);
                }
            };

    public static final Api  API;
    public static final WearableConfigApi  DATA_API;
    public static final TorsazoDataApi NODE_API;
    public static final MessageApi          MESSAGE_API;
    public static final NodeApi         CHANNEL_API;

    static {
        // The key is created before API because the Api constructor takes it.
        API_KEY = new Api.Key<NodeApiService>("Wearable.API");
        API = new Api(BUILDER, API_KEY);
        DATA_API = new DataApiImpl();
        NODE_API = new NodeApiImpl();
        MESSAGE_API = new MessageApiImpl();
        CHANNEL_API = new ChannelApiImpl();
    }
}
