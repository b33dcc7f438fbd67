package com.unionpay.tsmservice.ble.data;

/**
 * STAND-IN for the UnionPay TSM BLE SDK's style of its card-apply screen (a Parcelable that the
 * request parameters carry; the app sets none).
 */
public class ApplyActivityStyle extends TsmParcel {
}
