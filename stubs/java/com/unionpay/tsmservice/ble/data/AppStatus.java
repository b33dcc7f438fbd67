package com.unionpay.tsmservice.ble.data;

/** STAND-IN for the UnionPay TSM BLE SDK: a card app's status ("03" issued, "01" active). */
public class AppStatus extends TsmParcel {
    private final String status;

    public AppStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
