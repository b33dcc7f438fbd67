package mms;

import android.content.Context;

import speech.sdk.AppChecker;

/**
 * Whether the watch's payments (Alipay) can be set up from this phone: not in the overseas
 * version.
 */
public class PaymentUtils {

    public static boolean isPaymentUnsupported(Context context) {
        return AppChecker.isOversea(context);
    }
}
