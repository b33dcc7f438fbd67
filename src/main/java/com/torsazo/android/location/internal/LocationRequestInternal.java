/*
 * Immutable pair of priority and interval, built directly or copied from a LocationRequestData. It
 * is sent across processes as a Parcel holding the int priority followed by the long interval.
 */
package com.torsazo.android.location.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A location request as it crosses to the location service: its priority (100 high accuracy,
 * 102 balanced, 104 low power, 105 passive) and its interval in milliseconds.
 */
public class LocationRequestInternal implements Parcelable {
    private final int priority;
    private final long interval;

    public LocationRequestInternal(int priority, long interval) {
        this.priority = priority;
        this.interval = interval;
    }

    /**
     * Copies only the priority and the interval from the request; no other part of it is kept.
     */
    public LocationRequestInternal(speech.sdk.LocationRequestData request) {
        this(request.getPriority(), request.getInterval());
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads these two values in this same order; changing either side alone
        // would misread the interval.
        dest.writeInt(priority);
        dest.writeLong(interval);
    }

    public static final Creator<LocationRequestInternal> CREATOR = new Creator<LocationRequestInternal>() {
        @Override
        public LocationRequestInternal createFromParcel(Parcel in) {
            return new LocationRequestInternal(in.readInt(), in.readLong());
        }

        @Override
        public LocationRequestInternal[] newArray(int size) {
            return new LocationRequestInternal[size];
        }
    };
}
