package com.unionpay.tsmservice.ble.data;

/** STAND-IN for the UnionPay TSM BLE SDK: whether the TSM app needs an update ("00" none). */
public class UpdateInfo extends TsmParcel {
    private final String type;
    private final String downloadUrl;
    private final String desc;

    public UpdateInfo(String type, String downloadUrl, String desc) {
        this.type = type;
        this.downloadUrl = downloadUrl;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getDesc() {
        return desc;
    }
}
