package com.unionpay.tsmservice.ble.result;

import com.unionpay.tsmservice.ble.data.CardTypeListItem;
import com.unionpay.tsmservice.ble.data.TsmParcel;

/** STAND-IN for the UnionPay TSM BLE SDK: the banks and card types that can be added. */
public class GetSupportedCardTypeListResult extends TsmParcel {
    private final CardTypeListItem[] value;

    public GetSupportedCardTypeListResult(CardTypeListItem[] value) {
        this.value = value;
    }

    public CardTypeListItem[] getAppList() {
        return value;
    }
}
