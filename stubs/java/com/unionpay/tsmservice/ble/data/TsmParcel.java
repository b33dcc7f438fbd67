package com.unionpay.tsmservice.ble.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;

/**
 * STAND-IN for the UnionPay TSM BLE SDK (com.unionpay.tsmservice.ble, not served by any
 * registry): the Parcelable side of its data and result classes. The stand-in's answers never
 * leave the app's process, so a parcel carries the object's fields as JSON.
 */
public abstract class TsmParcel implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(JSON.toJSONString(this));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + JSON.toJSONString(this);
    }
}
