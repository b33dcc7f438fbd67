/*
 * Builds the GET request that reads whether a payment type is bound for a user, answered as
 * CheckBindPaymentResponse.
 */
package com.torsazo.companion.payment;

import com.android.volley.Request;
import com.torsazo.companion.account.network.api.RequestBean;

/**
 * Payment related request bean.
 */
public class CheckBindPaymentBean extends RequestBean<CheckBindPaymentResponse> {
    public String type;
    public String wwid;

    @Override
    public String url() {
        // type becomes a path segment and wwid a query value, both appended without encoding.
        return "https://pay.vendor.example/mammon/proxy/" + type + "?wwid=" + wwid;
    }

    @Override
    public int method() {
        return Request.Method.GET;
    }
}
