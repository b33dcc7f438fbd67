package com.torsazo.companion.magic.taxi;

import com.torsazo.companion.account.network.api.ResponseBean;

/**
 * The taxi server's answer to "is this account bound to the service": answer true when bound,
 * with the bound phone.
 */
public class TaxiCheckBindResponeBean extends ResponseBean {
    private boolean answer;
    private String phone;

    public boolean isAnswer() {
        return answer;
    }

    public void setAnswer(boolean answer) {
        this.answer = answer;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
