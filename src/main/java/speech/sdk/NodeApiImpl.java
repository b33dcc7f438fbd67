/*
 * Data-item and asset operations for the wearable service. Each method wraps one operation in a
 * WearableCall, passes it to client.setResult and returns the resulting PendingResult. The call's
 * execute method issues the operation with the call itself as its callback. Listener changes go
 * through NodeApiService, which keeps one binder for each listener, while data items and assets go
 * straight to its IWearableService registry. Each createFailedResult builds that operation's
 * result type from a Status, with an empty value.
 */
package speech.sdk;

import android.net.Uri;

import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.PutDataRequest;

public class NodeApiImpl implements TorsazoDataApi {

    @Override
    public PendingResult<Status> addListener(TorsazoApiClient client, final DataListener listener) {
        return client.setResult(new WearableCall<Status>() {
            @Override
            protected void execute(NodeApiService service, IWearableService registry) {
                // No intent filters are given, so the listener is registered with null filters.
                service.addListener(this, listener, null);
            }
        });
    }

    @Override
    public PendingResult<Status> removeListener(TorsazoApiClient client, final DataListener listener) {
        return client.setResult(new WearableCall<Status>() {
            @Override
            protected void execute(NodeApiService service, IWearableService registry) {
                service.removeListener(this, listener);
            }
        });
    }

    @Override
    public PendingResult<FdResult> getAssetFd(TorsazoApiClient client, AssetEntry assetEntry) {
        // An asset entry is turned into an asset reference by its id and then takes the same path
        // as getFdForAsset.
        return getFdForAsset(client, Asset.createFromRef(assetEntry.getId()));
    }

    @Override
    public PendingResult<FdResult> getFdForAsset(TorsazoApiClient client, final Asset asset) {
        return client.setResult(new WearableCall<FdResult>() {
            @Override
            protected void execute(NodeApiService service, IWearableService registry) {
                registry.getFdForAsset(this, asset);
            }

            @Override
            protected Result createFailedResult(Status status) {
                // This result carries the Status and no file descriptor.
                return new WearableResults.FdResultImpl(status, null);
            }
        });
    }

    @Override
    public PendingResult<DataItemResult> getDataItem(TorsazoApiClient client, final Uri uri) {
        return client.setResult(new WearableCall<DataItemResult>() {
            @Override
            protected void execute(NodeApiService service, IWearableService registry) {
                registry.getDataItem(this, uri);
            }

            @Override
            protected Result createFailedResult(Status status) {
                return new WearableResults.DataItemResultImpl(status, null);
            }
        });
    }

    @Override
    public PendingResult<DataItemBuffer> getDataItems(TorsazoApiClient client) {
        return client.setResult(new WearableCall<DataItemBuffer>() {
            @Override
            protected void execute(NodeApiService service, IWearableService registry) {
                // No Uri is passed to the registry.
                registry.getDataItems(this, null);
            }

            @Override
            protected Result createFailedResult(Status status) {
                // The buffer is built from the Status alone and holds no items.
                return new DataItemBuffer(status);
            }
        });
    }

    @Override
    public PendingResult<CountResult> deleteDataItems(TorsazoApiClient client, final Uri uri) {
        return client.setResult(new WearableCall<CountResult>() {
            @Override
            protected void execute(NodeApiService service, IWearableService registry) {
                registry.deleteDataItems(this, uri);
            }

            @Override
            protected Result createFailedResult(Status status) {
                // This result reports a count of 0 alongside the Status.
                return new WearableResults.CountResultImpl(status, 0);
            }
        });
    }

    @Override
    public PendingResult<DataItemResult> putDataItem(TorsazoApiClient client, final PutDataRequest request) {
        return client.setResult(new WearableCall<DataItemResult>() {
            @Override
            protected void execute(NodeApiService service, IWearableService registry) {
                registry.putDataItem(this, request);
            }

            @Override
            protected Result createFailedResult(Status status) {
                // This result carries the Status and no data item.
                return new WearableResults.DataItemResultImpl(status, null);
            }
        });
    }
}
