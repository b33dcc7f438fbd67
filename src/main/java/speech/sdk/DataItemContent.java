package speech.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * What a stored data item holds: its uri (without node), payload, assets by key, and the
 * expiration: 0 sends it to the peer at once, otherwise it may wait that long.
 */
public class DataItemContent {
    private final String uri;
    private byte[] data;
    private final Map<String, AssetEntry> assets = new HashMap<>();
    private long expiration;

    public DataItemContent(String uri, long expiration) {
        this.uri = uri;
        this.expiration = expiration;
    }

    public String getUri() {
        return uri;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public Map<String, AssetEntry> getAssets() {
        return assets;
    }

    public AssetEntry getAsset(String key) {
        return assets.get(key);
    }

    public void putAsset(String key, AssetEntry asset) {
        assets.put(key, asset);
    }

    /**
     * Drops the assets; a deleted item keeps only its uri.
     */
    public void clear() {
        data = null;
        assets.clear();
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    @Override
    public String toString() {
        return "DataItemContent[uri=" + uri + ", dataSz=" + (data == null ? "null" : data.length)
                + ", assets=" + assets.keySet() + ", expiration=" + expiration + "]";
    }
}
