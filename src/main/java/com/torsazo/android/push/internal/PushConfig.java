/*
 * Carries the PushApi device type between components as a Parcelable, writing the enum's name as a
 * single string and restoring it with valueOf.
 */
package com.torsazo.android.push.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.torsazo.android.push.PushApi;

/**
 * {@link com.torsazo.android.push.PushApi} 的配置
 */
public class PushConfig implements Parcelable {

    /**
      * 设备类型
     */
    private PushApi.DeviceType deviceType;

    /**
     * 构造方法
     */
    public PushConfig(PushApi.DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    protected PushConfig(Parcel in) {
        // Reads the single string written by writeToParcel; a null or unknown name makes valueOf
        // throw.
        this.deviceType = PushApi.DeviceType.valueOf(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Requires deviceType to be non-null, since name() is called on it.
        dest.writeString(deviceType.name());
    }

    public PushApi.DeviceType getDeviceType() {
        return deviceType;
    }


    /**
     * Android rebuilds instances from a Parcel through this static CREATOR field.
     */
    public static final Creator<PushConfig> CREATOR = new Creator<PushConfig>() {
        @Override
        public PushConfig createFromParcel(Parcel source) {
            return new PushConfig(source);
        }

        @Override
        public PushConfig[] newArray(int size) {
            return new PushConfig[size];
        }
    };

}
