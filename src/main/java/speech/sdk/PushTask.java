/*
 * Push API calls keyed to the cloud messaging API and run on a PushServiceClient connection.
 */
package speech.sdk;

import com.torsazo.android.common.api.Result;

public abstract class PushTask<R extends Result> extends TaskLib.ApiCallBase<R, PushServiceClient> {
    protected PushTask() {
        super(CloudMessageService.CLOUD_API_KEY);
    }
}
