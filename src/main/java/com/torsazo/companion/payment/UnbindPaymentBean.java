/*
 * Builds the GET request that cancels a user's signing for a payment type; only success or failure
 * is read from the plain ResponseBean.
 */
package com.torsazo.companion.payment;

import com.android.volley.Request;
import com.torsazo.companion.account.network.api.RequestBean;
import com.torsazo.companion.account.network.api.ResponseBean;

/**
 * Payment related request bean.
 */
public class UnbindPaymentBean extends RequestBean<ResponseBean> {
    public String type;
    public String wwid;

    @Override
    public String url() {
        // The caller must set type and wwid first; unset fields appear as the text null in the
        // URL.
        return "https://pay.vendor.example/mammon/proxy/unsign/" + type + "?wwid=" + wwid;
    }

    @Override
    public int method() {
        return Request.Method.GET;
    }
}
