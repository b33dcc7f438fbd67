/*
 * Assembles the location API: a static Api pairing KEY with an anonymous builder that creates a
 * ClientResult connection on each build, plus shared LocationApi and Transportable instances.
 */
package speech.sdk;

import android.content.Context;
import android.os.Looper;

import com.torsazo.android.common.api.Api;
import com.torsazo.android.common.api.TorsazoApiClient;

public class LocationServices {
    public static final Api API;
    private static final Api.Builder<ClientResult> BUILDER;

    /**
     * Declared before the static block, so static initialization in textual order sets it before
     * the block builds API.
     */
    public static final Api.Key<ClientResult> KEY = new Api.Key("LocationServices.API");

    static {
        BUILDER = new Api.Builder(){

            @Override
            public Api.Connection build(Context ctx, Looper looper, TorsazoApiClient.ConnectionCallbacks connCallback, TorsazoApiClient.OnConnectionFailedListener failedCallback) {
               // build returns the concrete ClientResult from create, the type
               // LocationClientImpl's tasks cast the connection back to.
               return create(ctx, looper, connCallback, failedCallback);
            }
            public ClientResult create(Context ctx, Looper looper, TorsazoApiClient.ConnectionCallbacks connCallback, TorsazoApiClient.OnConnectionFailedListener failedCallback) {
                return new ClientResult(ctx, looper, connCallback, failedCallback);
            }

            @Override
            public int getPriority() {
                return 2147483645;
            }
        };

        // BUILDER is assigned just above, so both parts are set when API is constructed.
        API = new Api(LocationServices.BUILDER, LocationServices.KEY);
    }

    public static final LocationApi LOCATION_API = new LocationClientImpl();

    public static final Transportable TRANSPORTABLE = new DefaultTransportable();
}
