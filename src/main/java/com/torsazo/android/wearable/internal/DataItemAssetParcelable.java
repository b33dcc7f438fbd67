/*
 * Holds one asset reference of a data item and carries it across a Parcel: writeToParcel writes
 * the version code, id and key, and CREATOR reads them back in the same order through the
 * constructor.
 */
package com.torsazo.android.wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import speech.sdk.AssetEntry;

/**
 * An asset of a stored data item: the asset id (its digest) under the item's key.
 */
public class DataItemAssetParcelable implements AssetEntry, Parcelable {
    final int versionCode;
    private final String id;
    private final String dataItemKey;

    public DataItemAssetParcelable(int versionCode, String id, String dataItemKey) {
        this.versionCode = versionCode;
        this.id = id;
        this.dataItemKey = dataItemKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDataItemKey() {
        return dataItemKey;
    }

    /**
     * All three fields are final, so freeze can hand back this object itself.
     */
    @Override
    public AssetEntry freeze() {
        return this;
    }

    @Override
    public boolean isDataValid() {
        return true;
    }

    @Override
    public String toString() {
        // The hash code tells apart separate objects that hold the same id and key.
        return "DataItemAssetParcelable[@" + Integer.toHexString(hashCode()) + ", id=" + id + ", key=" + dataItemKey + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match createFromParcel: swapping the two string writes without the reads
        // would swap id and key on the other side.
        dest.writeInt(versionCode);
        dest.writeString(id);
        dest.writeString(dataItemKey);
    }

    public static final Creator<DataItemAssetParcelable> CREATOR = new Creator<DataItemAssetParcelable>() {
        @Override
        public DataItemAssetParcelable createFromParcel(Parcel in) {
            return new DataItemAssetParcelable(in.readInt(), in.readString(), in.readString());
        }

        @Override
        public DataItemAssetParcelable[] newArray(int size) {
            return new DataItemAssetParcelable[size];
        }
    };
}
