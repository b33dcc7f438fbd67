/*
 * Builds the GET request that asks the payment backend to start signing a payment type for a user,
 * answered as BindPaymentResponseBean.
 */
package com.torsazo.companion.payment;

import com.android.volley.Request;
import com.torsazo.companion.account.network.api.RequestBean;

/**
 * Payment related request bean.
 */
public class BindPaymentBean extends RequestBean<BindPaymentResponseBean> {
    public String type;
    public String wwid;

    @Override
    public String url() {
        // type and wwid are concatenated without encoding; an unset field appears as the text
        // null.
        return "https://pay.vendor.example/mammon/proxy/sign/" + type + "?wwid=" + wwid;
    }

    @Override
    public int method() {
        return Request.Method.GET;
    }
}
