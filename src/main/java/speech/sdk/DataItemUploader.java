package speech.sdk;

import com.torsazo.android.wearable.PutDataRequest;
import com.torsazo.companion.TorsazoClient;

/** Puts a data item through the process's client without waiting for the result. */
public class DataItemUploader {

    public static void upload(PutDataRequest request) {
        WearableApi.NODE_API.putDataItem(TorsazoClient.getInstance(), request);
    }
}
