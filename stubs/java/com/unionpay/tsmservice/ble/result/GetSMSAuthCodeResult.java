package com.unionpay.tsmservice.ble.result;

import com.unionpay.tsmservice.ble.data.SmsAuthCode;
import com.unionpay.tsmservice.ble.data.TsmParcel;

/** STAND-IN for the UnionPay TSM BLE SDK: the answer to an activation-code request. */
public class GetSMSAuthCodeResult extends TsmParcel {
    private final SmsAuthCode value;

    public GetSMSAuthCodeResult(SmsAuthCode value) {
        this.value = value;
    }

    public SmsAuthCode getSmsAuthCode() {
        return value;
    }
}
