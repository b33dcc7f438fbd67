package speech.sdk;

import com.torsazo.android.wearable.internal.DataItemAssetParcelable;

/**
 * An asset as stored: the app that owns it and its entry (the asset id). Equal when app and
 * asset id are.
 */
public class AssetKey {
    public final AppKey appKey;
    public final AssetEntry entry;

    public AssetKey(AppKey appKey, AssetEntry entry) {
        this.appKey = appKey;
        this.entry = entry;
    }

    public static AssetKey of(AppKey appKey, String assetId) {
        return new AssetKey(appKey, new DataItemAssetParcelable(1, assetId, null));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AssetKey)) {
            return false;
        }
        AssetKey other = (AssetKey) o;
        return appKey.equals(other.appKey) && String.valueOf(entry.getId()).equals(String.valueOf(other.entry.getId()));
    }

    @Override
    public int hashCode() {
        return appKey.hashCode() * 31 + String.valueOf(entry.getId()).hashCode();
    }

    @Override
    public String toString() {
        return "AssetKey[" + appKey.packageName + ", " + entry.getId() + "]";
    }
}
