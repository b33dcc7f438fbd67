/*
 * Immutable status value that also serves as its own Result, and crosses processes as a Parcel
 * holding its code followed by its message. Two statuses are equal when both code and message
 * match; the hash uses only the code, which stays consistent with that equality.
 */
package com.torsazo.android.common.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Status code of a call: 0 is success, 8 an internal error, 13 an error, 15 a timeout, 16 a
 * canceled call; 4001/4002 come from listener registration.
 */
public final class Status implements Result, Parcelable {
    public static final Status ST_SUCCESS = new Status(0);
    public static final Status ST_INTERNAL_ERROR = new Status(8);
    public static final Status ST_TIMEOUT = new Status(15);
    public static final Status ST_CANCELED = new Status(16);

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Any code at or below zero counts as success, so 0 and negative codes pass while 8, 15 or 16
     * fail.
     */
    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // A null message equals only another null message, so Status(13) and Status(13, "x")
        // differ although they share a hash.
        return o instanceof Status && ((Status) o).statusCode == statusCode
                && (statusMessage == null ? ((Status) o).statusMessage == null : statusMessage.equals(((Status) o).statusMessage));
    }

    @Override
    public int hashCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match createFromParcel, which reads the int before the string; the
        // message may be null, since Parcel.writeString accepts null.
        dest.writeInt(statusCode);
        dest.writeString(statusMessage);
    }

    public static final Creator<Status> CREATOR = new Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel in) {
            return new Status(in.readInt(), in.readString());
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };
}
