/*
 * Builds a PutDataRequest from a URI or path plus a DataMap of values. The builder keeps its own
 * map, seeded from the source. toPutDataRequest pulls every Asset out of that map, including
 * assets in nested maps and in maps inside lists. It then serialises what remains as the request
 * data and attaches each asset under a name built from its key path.
 */
package speech.sdk;

import android.net.Uri;

import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.PutDataRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataItemBuilder {
    private final PutDataRequest request;
    private final DataMap dataMap;

    /**
     * Top-level entries of the source map are copied into a new map, so puts and removals here,
     * including asset removal, do not change the source map's own entries.
     */
    private DataItemBuilder(PutDataRequest request, DataMap dataMap) {
        this.request = request;
        this.dataMap = new DataMap();
        if (dataMap != null) {
            this.dataMap.putAll(dataMap);
        }
    }

    public static DataItemBuilder fromSource(DataItemSource dataItemSource) {
        return new DataItemBuilder(PutDataRequest.fromUri(dataItemSource.getUri()), dataItemSource.getDataMap());
    }

    public static DataItemBuilder fromUri(Uri uri) {
        return new DataItemBuilder(PutDataRequest.fromUri(uri), null);
    }

    public static DataItemBuilder fromPath(String path) {
        return new DataItemBuilder(PutDataRequest.create(path), null);
    }

    public Uri getUri() {
        return this.request.getUri();
    }

    public DataMap getDataMap() {
        return this.dataMap;
    }

    public DataItemBuilder setUrgent() {
        this.request.setUrgent();
        return this;
    }

    public boolean isUrgent() {
        return this.request.isUrgent();
    }

    // Moves every asset out of the map (also from nested maps and lists of maps),
    // keyed by its path built from the enclosing keys.
    private static void collectAssets(DataMap dataMap, Map<String, Asset> assetMap, String assetPrefix) {
        List<String> cleanupKeyList = new ArrayList<>();
        for (String key : dataMap.keySet()) {
            Object obj = dataMap.get(key);
            if (obj instanceof Asset) {
                assetMap.put(assetPrefix + key, (Asset) obj);
                cleanupKeyList.add(key);
            } else {
                if (obj instanceof DataMap) {
                    // Example: an asset under key img inside map m is named m_@_img, and one under
                    // key a inside the map at index 1 of list items is named items_@_1_#_a.
                    collectAssets((DataMap) obj, assetMap, assetPrefix + key + "_@_");
                } else if (obj instanceof List) {
                    List list = (List) obj;

                    for (int i = 0; i < list.size(); ++i) {
                        Object obj2 = list.get(i);
                        if (obj2 instanceof DataMap) {
                            collectAssets((DataMap) obj2, assetMap, assetPrefix + key + "_@_" + i + "_#_");
                        }
                    }
                }
            }
        }

        // Removal waits until the key loop ends, so the key set is not changed while it is being
        // iterated.
        for (String cleanupKey : cleanupKeyList) {
            dataMap.remove(cleanupKey);
        }
    }

    public PutDataRequest toPutDataRequest() {
        Map<String, Asset> assetMap = new HashMap<>();
        // Assets are stripped before toByteArray, so they are not serialised into the data bytes,
        // and the builder's map stays without them afterwards.
        collectAssets(this.dataMap, assetMap, "");
        byte[] dataBytes = this.dataMap.toByteArray();
        this.request.setData(dataBytes);
        for (String assetName : assetMap.keySet()) {
            this.request.putAsset(assetName, assetMap.get(assetName));
        }
        return this.request;
    }
}
