package speech.sdk;

import android.content.Context;
import android.os.Build;

/**
 * The TelephonyInterface that works on this system: the telecom service from Android 9, the
 * hidden ITelephony before (which can no longer answer from Android 8).
 */
public class TelephonyInterfaces {
    public static TelephonyInterface get(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return new TelecomTelephonyInterface(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new DefaultTelephonyInterface(context);
        }
        return new TelephonyInterface(context);
    }
}
