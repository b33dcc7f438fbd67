package com.unionpay.tsmservice.ble.data;

/** STAND-IN for the UnionPay TSM BLE SDK: the issuer of a card number's BIN. */
public class CheckBinCodeInfo extends TsmParcel {
    private final String bankName;
    private final String cardType;
    private final String tcUrl;
    private final String issuerUrl;

    public CheckBinCodeInfo(String bankName, String cardType, String tcUrl, String issuerUrl) {
        this.bankName = bankName;
        this.cardType = cardType;
        this.tcUrl = tcUrl;
        this.issuerUrl = issuerUrl;
    }

    public String getBankName() {
        return bankName;
    }

    public String getCardType() {
        return cardType;
    }

    public String getTCUrl() {
        return tcUrl;
    }

    public String getIssuerUrl() {
        return issuerUrl;
    }
}
