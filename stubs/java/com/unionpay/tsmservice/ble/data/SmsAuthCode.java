package com.unionpay.tsmservice.ble.data;

/** STAND-IN for the UnionPay TSM BLE SDK: a texted activation code's notice. */
public class SmsAuthCode extends TsmParcel {
    private final String expireNote;

    public SmsAuthCode(String expireNote) {
        this.expireNote = expireNote;
    }

    public String getExpireNote() {
        return expireNote;
    }
}
