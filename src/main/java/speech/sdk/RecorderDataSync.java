package speech.sdk;

import android.net.Uri;

import com.torsazo.android.wearable.PutDataRequest;
import com.torsazo.companion.TorsazoClient;

/** The recorder's changes sent to the watch: a renamed recording's item, a deleted one. */
public class RecorderDataSync {

    public static void putDataItem(PutDataRequest request) {
        WearableApi.NODE_API.putDataItem(TorsazoClient.getInstance(), request);
    }

    public static void deleteDataItem(Uri uri) {
        WearableApi.NODE_API.deleteDataItems(TorsazoClient.getInstance(), uri);
    }
}
