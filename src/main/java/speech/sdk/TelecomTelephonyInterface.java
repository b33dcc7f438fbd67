/*
 * Ends calls through the platform TelecomManager. It does so only when that service exists and
 * ANSWER_PHONE_CALLS has been granted, and then returns true; otherwise it returns false without
 * acting. The NewApi lint check is suppressed, so this class should be used only where
 * TelecomManager.endCall exists, which is API 28 and later. answerCall defers to the base class.
 */
package speech.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.telecom.TelecomManager;

/**
 * The {@link TelephonyInterface} implementation which ends calls through {@link TelecomManager}.
 */
public class TelecomTelephonyInterface extends TelephonyInterface {
    private Context context;

    public TelecomTelephonyInterface(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    @SuppressLint("NewApi")
    public boolean endCall() {
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context
                .TELECOM_SERVICE);
        if (telecomManager != null && ContextCompat.checkSelfPermission(
                context, "android.permission.ANSWER_PHONE_CALLS") == PackageManager.PERMISSION_GRANTED) {
            Logger2.debug("PTelephonyInterface", "endCall");
            telecomManager.endCall();
            return true;
        }
        return false;
    }

    @Override
    public void answerCall() {
        super.answerCall();
    }
}
