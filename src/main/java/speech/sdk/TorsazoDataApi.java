/*
 * Declares asynchronous operations on synced data items and their assets, each taking an API
 * client and returning a PendingResult. A result is a single item, a deletion count, a releasable
 * descriptor or stream for asset contents, or a DataItemBuffer for bulk reads. Listeners receive
 * changes as a DataEventBuffer and are added and removed through a client.
 */
package speech.sdk;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Releasable;
import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.PutDataRequest;

import java.io.InputStream;

public interface TorsazoDataApi {

    interface DataItemResult extends Result {
        DataItem getDataItem();
    }

    interface CountResult extends Result {
        int getCount();
    }

    interface FdResult extends Releasable, Result {
        ParcelFileDescriptor getFd();

        InputStream getInputStream();
    }

    interface DataListener {
        void onDataChanged(DataEventBuffer dataEventBuffer);
    }

    PendingResult<Status> addListener(TorsazoApiClient torsazoApiClient, DataListener dataListener);

    PendingResult<FdResult> getAssetFd(TorsazoApiClient torsazoApiClient, AssetEntry assetEntry);

    PendingResult<DataItemResult> getDataItem(TorsazoApiClient torsazoApiClient, Uri uri);

    PendingResult<FdResult> getFdForAsset(TorsazoApiClient torsazoApiClient, Asset asset);

    /**
     * The result's count gives how many items the call removed.
     */
    PendingResult<CountResult> deleteDataItems(TorsazoApiClient torsazoApiClient, Uri uri);

    PendingResult<DataItemBuffer> getDataItems(TorsazoApiClient torsazoApiClient);

    PendingResult<DataItemResult> putDataItem(TorsazoApiClient torsazoApiClient, PutDataRequest putDataRequest);

    PendingResult<Status> removeListener(TorsazoApiClient torsazoApiClient, DataListener dataListener);
}
