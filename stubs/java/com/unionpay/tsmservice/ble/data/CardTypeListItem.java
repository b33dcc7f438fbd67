package com.unionpay.tsmservice.ble.data;

/** STAND-IN for the UnionPay TSM BLE SDK: one supported bank and card type ("01" debit, "02" credit). */
public class CardTypeListItem extends TsmParcel {
    private final String bankName;
    private final String cardType;

    public CardTypeListItem(String bankName, String cardType) {
        this.bankName = bankName;
        this.cardType = cardType;
    }

    public String getBankName() {
        return bankName;
    }

    public String getCardType() {
        return cardType;
    }
}
