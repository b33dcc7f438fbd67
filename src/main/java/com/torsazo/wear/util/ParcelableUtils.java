/*
 * Turns a Parcelable into a byte array and back, and writes fields so the reading side can mirror
 * them. marshall and the creator form of unmarshall each recycle their Parcel themselves. The
 * plain unmarshall hands its Parcel to the caller.
 */
package com.torsazo.wear.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel helpers: a Parcelable to bytes for a watch message, and null-safe field writes.
 */
public class ParcelableUtils {

    /**
     * The Parcel goes back to the pool in finally, even when writeToParcel throws. The returned
     * array does not depend on the recycled parcel.
     */
    public static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    public static Parcel unmarshall(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the position at the end of the data, so it is rewound before anything
        // is read. The caller owns this parcel and must recycle it.
        parcel.setDataPosition(0);
        return parcel;
    }

    public static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
        Parcel parcel = unmarshall(bytes);
        try {
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    public static void writeString(Parcel dest, String value) {
        dest.writeString(value);
    }

    public static void writeBool(Parcel dest, boolean value) {
        dest.writeInt(value ? 1 : 0);
    }

    /**
     * Pairs with writeBool. Any nonzero int reads as true.
     */
    public static boolean readBool(Parcel in) {
        return in.readInt() != 0;
    }

    public static void writeValue(Parcel dest, Object value) {
        dest.writeValue(value);
    }

    public static Object readValue(Parcel in) {
        // This class's loader is used so that app classes written by writeValue can be found
        // again.
        return in.readValue(ParcelableUtils.class.getClassLoader());
    }
}
