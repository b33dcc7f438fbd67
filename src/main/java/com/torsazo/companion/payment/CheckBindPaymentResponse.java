package com.torsazo.companion.payment;

import com.torsazo.companion.account.network.api.ResponseBean;

/**
 * The payment proxy's answer to CheckBindPaymentBean: whether password-free payment is open.
 */
public class CheckBindPaymentResponse extends ResponseBean {
    public boolean isOpen;
}
