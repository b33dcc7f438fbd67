package com.unionpay.tsmservice.ble.result;

import com.unionpay.tsmservice.ble.data.AppUniteApplyRecord;
import com.unionpay.tsmservice.ble.data.TsmParcel;

/** STAND-IN for the UnionPay TSM BLE SDK: the answer to a card application. */
public class GetActivityUniteApplyResult extends TsmParcel {
    private final AppUniteApplyRecord value;

    public GetActivityUniteApplyResult(AppUniteApplyRecord value) {
        this.value = value;
    }

    public AppUniteApplyRecord getApplyResult() {
        return value;
    }
}
