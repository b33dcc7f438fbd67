/*
 * Lists the wearable operations a client can ask for. Each call returns nothing and delivers its
 * outcome later through the WearableCallback it was given, so callers must not expect a result on
 * return.
 */
package speech.sdk;

import android.net.Uri;
import android.os.IInterface;

import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.PutDataRequest;
import com.torsazo.android.wearable.internal.AddListenerRequest;
import com.torsazo.android.wearable.internal.ConnectionConfiguration;
import com.torsazo.android.wearable.internal.RemoveListenerRequest;

/**
 * The wearable service's calls as a client reaches them (ListenerRegistry serves them for one
 * app). Each answers through its callback.
 */
public interface IWearableService extends IInterface {
    /**
     * ListenerRegistry attaches itself under this token, so a query for the local interface with
     * it returns the registry in the same process.
     */
    String DESCRIPTOR = "com.torsazo.android.wearable.internal.IWearableService";

    void putDataItem(WearableCallback callback, PutDataRequest request);

    void getDataItem(WearableCallback callback, Uri uri);

    void getDataItems(WearableCallback callback, Uri uri);

    void deleteDataItems(WearableCallback callback, Uri uri);

    void getFdForAsset(WearableCallback callback, Asset asset);

    /**
     * data is sent as given; the answer carries the request id of the send.
     */
    void sendMessage(WearableCallback callback, String nodeId, String path, byte[] data);

    void getLocalNode(WearableCallback callback);

    void getConnectedNodes(WearableCallback callback);

    void addListener(WearableCallback callback, AddListenerRequest request);

    void removeListener(WearableCallback callback, RemoveListenerRequest request);

    void getConfig(WearableCallback callback);

    void setConnectionConfiguration(WearableCallback callback, ConnectionConfiguration config, boolean connect);

    void setEnabled(WearableCallback callback, boolean enabled);

    void setDataSyncEnabled(WearableCallback callback, boolean enabled);

    void resetDataSync(WearableCallback callback);
}
