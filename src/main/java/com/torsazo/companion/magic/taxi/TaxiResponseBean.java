package com.torsazo.companion.magic.taxi;

import com.torsazo.companion.account.network.api.ResponseBean;

/**
 * The taxi server's answer to a bind or unbind: success or an error message, and for an
 * authorization the page (redirectUrl) where the user allows the binding; error 2 asks for the
 * code of a picture first, and redirectUrl is then that picture.
 */
public class TaxiResponseBean extends ResponseBean {
    public static final int ERROR_IMAGE_CODE = 2;

    public String redirectUrl;

    public boolean isImageCode() {
        return getErrorCode() == ERROR_IMAGE_CODE;
    }
}
