package com.unionpay.tsmservice.ble.result;

import com.unionpay.tsmservice.ble.data.UniteAppDetail;
import com.unionpay.tsmservice.ble.data.TsmParcel;

/** STAND-IN for the UnionPay TSM BLE SDK: the card apps on the watch. */
public class GetUniteAppListResult extends TsmParcel {
    private final UniteAppDetail[] value;

    public GetUniteAppListResult(UniteAppDetail[] value) {
        this.value = value;
    }

    public UniteAppDetail[] getAppList() {
        return value;
    }
}
