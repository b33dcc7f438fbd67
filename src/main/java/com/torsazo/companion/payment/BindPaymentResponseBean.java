package com.torsazo.companion.payment;

import com.torsazo.companion.account.network.api.ResponseBean;

/**
 * The payment proxy's answer to BindPaymentBean: where the payment app signs the agreement.
 */
public class BindPaymentResponseBean extends ResponseBean {
    public String redirectUrl;
}
