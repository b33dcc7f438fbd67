/*
 * API call base whose constructor always passes LocationServices.KEY to TaskLib.ApiCallBase.
 */
package speech.sdk;

import com.torsazo.android.common.api.Result;

public abstract class ClientResultTask<R extends Result> extends TaskLib.ApiCallBase<R, ClientResult> {
    protected ClientResultTask() {
        super(LocationServices.KEY);
    }
}
