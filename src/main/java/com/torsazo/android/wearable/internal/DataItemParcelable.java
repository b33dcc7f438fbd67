/*
 * Holds a data item's uri and payload and copies its assets out of a Bundle into a map under the
 * bundle's keys. Unlike the uri, the payload can be replaced through setData, which returns this
 * for chaining.
 */
package com.torsazo.android.wearable.internal;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import speech.sdk.AssetEntry;
import speech.sdk.DataItem;

/**
 * A stored data item as handed to clients: its uri (with the source node as authority), payload
 * and assets by key.
 */
public class DataItemParcelable implements DataItem {
    final int versionCode;
    private final Uri uri;
    private final Map<String, AssetEntry> assets = new HashMap<>();
    private byte[] data;

    public DataItemParcelable(int versionCode, Uri uri, Bundle assets, byte[] data) {
        this.versionCode = versionCode;
        this.uri = uri;
        this.data = data;
        // The class loader has to be set before the first read so getParcelable can rebuild
        // DataItemAssetParcelable values; each value is cast to that class, so any other
        // Parcelable type in the bundle throws ClassCastException.
        assets.setClassLoader(DataItemAssetParcelable.class.getClassLoader());
        for (String key : assets.keySet()) {
            this.assets.put(key, (DataItemAssetParcelable) assets.getParcelable(key));
        }
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    public DataItemParcelable setData(byte[] data) {
        this.data = data;
        return this;
    }

    @Override
    public Map<String, AssetEntry> getAssets() {
        return assets;
    }

    @Override
    public DataItem freeze() {
        return this;
    }

    @Override
    public boolean isDataValid() {
        return true;
    }

    @Override
    public String toString() {
        return "DataItemParcelable[uri=" + uri + ", dataSz=" + (data == null ? "null" : data.length)
                + ", numAssets=" + assets.size() + "]";
    }
}
