package com.unionpay.tsmservice.ble.result;

import com.unionpay.tsmservice.ble.data.UpdateInfo;
import com.unionpay.tsmservice.ble.data.TsmParcel;

/** STAND-IN for the UnionPay TSM BLE SDK: the answer to init: the TSM app's update state. */
public class InitResult extends TsmParcel {
    private final UpdateInfo value;

    public InitResult(UpdateInfo value) {
        this.value = value;
    }

    public UpdateInfo getUpdateInfo() {
        return value;
    }
}
