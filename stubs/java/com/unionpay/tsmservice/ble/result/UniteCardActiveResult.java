package com.unionpay.tsmservice.ble.result;

import com.unionpay.tsmservice.ble.data.TsmParcel;

/** STAND-IN for the UnionPay TSM BLE SDK: the answer to an activation. */
public class UniteCardActiveResult extends TsmParcel {
    private final String value;

    public UniteCardActiveResult(String value) {
        this.value = value;
    }

    public String getActiveResult() {
        return value;
    }
}
