package speech.sdk;

import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.Status;

/**
 * How the wearable service answers a call of the API: with a bare status, or with the result the
 * call asked for.
 */
public interface WearableCallback {
    void onStatus(Status status);

    void onResult(Result result);
}
