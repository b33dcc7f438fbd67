package speech.sdk;

import android.net.Uri;

import com.torsazo.android.wearable.Asset;

import java.util.Map;

/**
 * A data item read as a DataMap: the payload decoded, with the item's assets put back under the
 * keys DataItemBuilder took them from.
 */
public class DataItemSource {
    private final Uri uri;
    private final DataMap dataMap;

    private DataItemSource(DataEvent2 dataItem) {
        this.uri = dataItem.getUri();
        byte[] data = dataItem.getData();
        this.dataMap = data == null ? new DataMap() : DataMap.fromByteArray(data);
        Map<String, AssetEntry> assets = dataItem.getAssets();
        if (assets != null) {
            for (Map.Entry<String, AssetEntry> entry : assets.entrySet()) {
                dataMap.putAssetByPath(entry.getKey(), Asset.createFromRef(entry.getValue().getId()));
            }
        }
    }

    public static DataItemSource fromDataItem(DataEvent2 dataItem) {
        return new DataItemSource(dataItem);
    }

    public Uri getUri() {
        return uri;
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
