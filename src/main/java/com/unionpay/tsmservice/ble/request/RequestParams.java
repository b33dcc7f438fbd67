/*
 * Base Parcelable for request parameters, carrying two strings in a fixed order. Subclasses chain
 * to writeToParcel and to the protected Parcel constructor before handling their own fields, so
 * these two values always lead the parcel.
 */
package com.unionpay.tsmservice.ble.request;

import android.os.Parcel;
import android.os.Parcelable;

public class RequestParams implements Parcelable {
    public static final Creator<RequestParams> CREATOR = new Creator<RequestParams>() {
        public RequestParams createFromParcel(Parcel source) {
            return new RequestParams(source);
        }

        public RequestParams[] newArray(int size) {
            return new RequestParams[size];
        }
    };
    private String mReserve; //预留使用
    private String mVersion;

    public RequestParams() {
    }

    @Override
    public int describeContents() {
        // Returns 0 because only strings are written, with no file descriptors or other special
        // objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mReserve);
        dest.writeString(mVersion);
    }

    /**
     * Protected so subclasses can chain to it; reads the two strings in the order writeToParcel
     * wrote them.
     */
    protected RequestParams(Parcel in) {
        mReserve = in.readString();
        mVersion = in.readString();
    }

    public void setReserve(String reserve) {
        mReserve = reserve;
    }

    public String getReserve() {
        return mReserve;
    }

    public void setVerson(String version) {
        mVersion = version;
    }

    public String getVersion() {
        return mVersion;
    }
}
