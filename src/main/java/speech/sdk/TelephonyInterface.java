package speech.sdk;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

/**
 * Ends and answers the phone's ringing call for the watch, through the telephony service's
 * hidden ITelephony (older systems); subclasses use what newer systems offer.
 */
public class TelephonyInterface {
    private final Context context;

    public TelephonyInterface(Context context) {
        this.context = context;
    }

    public boolean endCall() {
        return invokeTelephony("endCall");
    }

    public void answerCall() {
        invokeTelephony("answerRingingCall");
    }

    private boolean invokeTelephony(String name) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Method getITelephony = TelephonyManager.class.getDeclaredMethod("getITelephony");
            getITelephony.setAccessible(true);
            Object telephony = getITelephony.invoke(manager);
            Object result = telephony.getClass().getMethod(name).invoke(telephony);
            return !(result instanceof Boolean) || (Boolean) result;
        } catch (Exception e) {
            Logger2.debug("TelephonyInterface", name + " failed", e);
            return false;
        }
    }
}
