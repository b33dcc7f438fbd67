package com.unionpay.tsmservice.ble.data;

/** STAND-IN for the UnionPay TSM BLE SDK: the outcome of a card application. */
public class AppUniteApplyRecord extends TsmParcel {
    private final UniteAppDetail card;
    private final String result;

    public AppUniteApplyRecord(UniteAppDetail card, String result) {
        this.card = card;
        this.result = result;
    }

    public String getMPanId() {
        return card.getMPanId();
    }

    public String getSPan() {
        return card.getSPan();
    }

    public String getMPan() {
        return card.getMPan();
    }

    public String getResult() {
        return result;
    }

    public String getAppId() {
        return card.getAppID();
    }

    public String getAppIcon() {
        return card.getAppIcon();
    }
}
