/*
 * Defines the API descriptor that connects callers to a push service. A static anonymous builder
 * turns a context, looper, connection callbacks and failure listener into a PushServiceClient.
 * CLOUD_API pairs that builder with CLOUD_API_KEY, and PUSH_API holds a PushApiImpl instance.
 */
package speech.sdk;

import android.content.Context;
import android.os.Looper;

import com.torsazo.android.common.api.Api;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.push.PushApi;

public class CloudMessageService {
    public static final Api.Key<PushServiceClient> CLOUD_API_KEY = new Api.Key<>("CloudMessageService.API");
    /**
     * A raw anonymous Builder. build() only delegates to createClient(), so client construction
     * happens in one place.
     */
    private static final Api.Builder<PushServiceClient> CLOUD_API_BUILDER = new Api.Builder() {
        @Override
        public Api.Connection build(Context context, Looper looper, TorsazoApiClient.ConnectionCallbacks callbacks,
                TorsazoApiClient.OnConnectionFailedListener connectionFailedListener) {
            return createClient(context, looper, callbacks, connectionFailedListener);
        }

        @Override
        public int getPriority() {
            return 2147483645;
        }

        public PushServiceClient createClient(Context context, Looper looper, TorsazoApiClient.ConnectionCallbacks callbacks, TorsazoApiClient.OnConnectionFailedListener connectionFailedListener) {
            return new PushServiceClient(context, looper, callbacks, connectionFailedListener);
        }
    };
    public static final Api CLOUD_API;
    public static final PushApi PUSH_API;

    static {
        // Static field initializers run in textual order before this block, so CLOUD_API_BUILDER
        // and CLOUD_API_KEY are already set here.
        CLOUD_API = new Api(CLOUD_API_BUILDER, CLOUD_API_KEY);
        PUSH_API = new PushApiImpl();
    }
}
