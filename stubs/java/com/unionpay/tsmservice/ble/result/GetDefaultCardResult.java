package com.unionpay.tsmservice.ble.result;

import com.unionpay.tsmservice.ble.data.TsmParcel;

/** STAND-IN for the UnionPay TSM BLE SDK: the aid of the default card. */
public class GetDefaultCardResult extends TsmParcel {
    private final String value;

    public GetDefaultCardResult(String value) {
        this.value = value;
    }

    public String getDefaultCard() {
        return value;
    }
}
