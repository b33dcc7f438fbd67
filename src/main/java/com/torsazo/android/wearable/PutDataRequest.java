/*
 * Builds a data item request around a fixed uri, with an optional byte payload and a map of assets
 * sorted by key. The sync deadline starts at 30 minutes in milliseconds, and setUrgent sets it to
 * 0, which is the value isUrgent tests for.
 */
package com.torsazo.android.wearable;

import android.net.Uri;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * A data item to put: its wear:// uri, payload and named assets. A request is synced within
 * DEFAULT_SYNC_DEADLINE unless it is urgent, which sends it at once.
 */
public class PutDataRequest {
    public static final String WEAR_URI_SCHEME = "wear";
    /**
     * 30 minutes as milliseconds, which is 1,800,000.
     */
    public static final long DEFAULT_SYNC_DEADLINE = TimeUnit.MINUTES.toMillis(30);

    private final Uri uri;
    /**
     * TreeMap keeps the assets ordered by key, and putting an existing key replaces its asset.
     */
    private final Map<String, Asset> assets = new TreeMap<>();
    private byte[] data;
    private long syncDeadline = DEFAULT_SYNC_DEADLINE;

    private PutDataRequest(Uri uri) {
        this.uri = uri;
    }

    public static PutDataRequest create(String path) {
        // The path must start with one slash but not two, since a leading double slash would be
        // read as an authority. Example: /status passes, while status and //host/status throw.
        if (path == null || !path.startsWith("/") || path.startsWith("//")) {
            throw new IllegalArgumentException("An absolute path without authority is required: " + path);
        }
        return new PutDataRequest(new Uri.Builder().scheme(WEAR_URI_SCHEME).path(path).build());
    }

    public static PutDataRequest fromUri(Uri uri) {
        // Takes the uri as given, without the path checks that create applies.
        return new PutDataRequest(uri);
    }

    public Uri getUri() {
        return uri;
    }

    public byte[] getData() {
        return data;
    }

    public PutDataRequest setData(byte[] data) {
        this.data = data;
        return this;
    }

    public Map<String, Asset> getAssets() {
        // Callers get a read-only view, so the assets change only through putAsset and
        // removeAsset.
        return Collections.unmodifiableMap(assets);
    }

    public Asset getAsset(String key) {
        return assets.get(key);
    }

    public boolean hasAsset(String key) {
        return assets.containsKey(key);
    }

    public PutDataRequest putAsset(String key, Asset asset) {
        if (key == null || asset == null) {
            throw new NullPointerException("key and asset are required");
        }
        assets.put(key, asset);
        return this;
    }

    public PutDataRequest removeAsset(String key) {
        assets.remove(key);
        return this;
    }

    public PutDataRequest setUrgent() {
        syncDeadline = 0;
        return this;
    }

    public boolean isUrgent() {
        return syncDeadline == 0;
    }

    /**
     * Milliseconds within which the item is sent to the peer; 0 when urgent.
     */
    public long getSyncDeadline() {
        return syncDeadline;
    }

    @Override
    public String toString() {
        return "PutDataRequest[uri=" + uri + ", dataSz=" + (data == null ? "null" : data.length)
                + ", numAssets=" + assets.size() + ", syncDeadline=" + syncDeadline + "]";
    }
}
