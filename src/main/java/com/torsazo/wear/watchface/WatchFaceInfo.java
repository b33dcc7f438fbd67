/*
 * Carries one watch face between watch and phone as a Parcel. writeToParcel and the Parcel
 * constructor read and write the same seven fields in the same order. CREATOR lets
 * ParcelableUtils.unmarshall rebuild an instance from bytes.
 */
package com.torsazo.wear.watchface;

import android.content.ComponentName;
import android.os.Parcel;
import android.os.Parcelable;

import com.torsazo.android.wearable.Asset;
import com.torsazo.wear.util.ParcelableUtils;

/**
 * One watch face installed on the watch, as the watch reports it in its data items. The phone
 * sends it back, marshalled, when the user hides, shows or deletes it.
 */
public class WatchFaceInfo implements Parcelable {
    /**
     * The values mVisibility takes. isInvisible and isDeleted each test for one of them, and
     * VISIBILITY_VISIBLE is the remaining case.
     */
    public static final int VISIBILITY_VISIBLE = 0;
    public static final int VISIBILITY_INVISIBLE = 1;
    public static final int VISIBILITY_DELETED = 2;

    public ComponentName mComponentName;
    public String mDisplayName;
    /**
     * Only this asset's digest travels in the parcel. On the reading side it comes back as a
     * reference made by Asset.createFromRef.
     */
    public Asset mPreviewImageAsset;
    public int mVisibility;
    public String mConfigAction;
    public boolean isConfigable;
    public int sortPosition;

    public WatchFaceInfo() {
    }

    protected WatchFaceInfo(Parcel in) {
        // Each read must keep the order of writeToParcel, since a Parcel has no field names. A
        // null component or digest that was written reads back as null.
        mComponentName = ComponentName.readFromParcel(in);
        mDisplayName = in.readString();
        String digest = in.readString();
        mPreviewImageAsset = digest == null ? null : Asset.createFromRef(digest);
        mVisibility = in.readInt();
        mConfigAction = in.readString();
        isConfigable = ParcelableUtils.readBool(in);
        sortPosition = in.readInt();
    }

    /**
     * The key the watch uses for its current face: package and class joined by "/".
     */
    public String getUniqSequence() {
        // Needs mComponentName to be set. For example, package "p" with class "p.Face" gives
        // "p/p.Face".
        return mComponentName.getPackageName() + "/" + mComponentName.getClassName();
    }

    public boolean isInvisible() {
        return mVisibility == VISIBILITY_INVISIBLE;
    }

    public boolean isDeleted() {
        return mVisibility == VISIBILITY_DELETED;
    }

    public boolean matchesComponent(ComponentName component) {
        // Gives false when this face has no component, whatever the argument is.
        return mComponentName != null && mComponentName.equals(component);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ComponentName.writeToParcel(mComponentName, dest);
        dest.writeString(mDisplayName);
        dest.writeString(mPreviewImageAsset == null ? null : mPreviewImageAsset.getDigest());
        dest.writeInt(mVisibility);
        dest.writeString(mConfigAction);
        // Written as the int 1 or 0, so ParcelableUtils.readBool reads it back.
        ParcelableUtils.writeBool(dest, isConfigable);
        dest.writeInt(sortPosition);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WatchFaceInfo> CREATOR = new Creator<WatchFaceInfo>() {
        @Override
        public WatchFaceInfo createFromParcel(Parcel in) {
            return new WatchFaceInfo(in);
        }

        @Override
        public WatchFaceInfo[] newArray(int size) {
            return new WatchFaceInfo[size];
        }
    };

    @Override
    public String toString() {
        return "WatchFaceInfo{" + mComponentName + ", " + mDisplayName + ", visibility=" + mVisibility
                + ", config=" + mConfigAction + ", sort=" + sortPosition + "}";
    }
}
