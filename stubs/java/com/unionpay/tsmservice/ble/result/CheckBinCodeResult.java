package com.unionpay.tsmservice.ble.result;

import com.unionpay.tsmservice.ble.data.CheckBinCodeInfo;
import com.unionpay.tsmservice.ble.data.TsmParcel;

/** STAND-IN for the UnionPay TSM BLE SDK: the answer to a BIN check. */
public class CheckBinCodeResult extends TsmParcel {
    private final CheckBinCodeInfo value;

    public CheckBinCodeResult(CheckBinCodeInfo value) {
        this.value = value;
    }

    public CheckBinCodeInfo getCheckBinCodeInfo() {
        return value;
    }
}
