package mms;

import com.torsazo.companion.R;

import speech.sdk.AppContext;

/** The user's words for an account server error code that came without a message. */
public class ErrorMessages {

    public static String getMessage(int errorCode) {
        switch (errorCode) {
            case 1:
                return AppContext.getContext().getString(R.string.account_expired);
            case 301:
                return AppContext.getContext().getString(R.string.pwd_err_msg);
            case 314:
                return AppContext.getContext().getString(R.string.email_exist);
            default:
                return AppContext.getContext().getString(R.string.account_error_code, errorCode);
        }
    }
}
