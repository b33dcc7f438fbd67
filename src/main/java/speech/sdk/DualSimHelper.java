/*
 * Answers whether each SIM slot is ready and whether a call is in progress, through one
 * TelephonyManager kept in a lazily created singleton.
 */
package speech.sdk;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * The SIM slots and call state of a dual-SIM phone.
 */
public class DualSimHelper {
    private static DualSimHelper instance;
    private final TelephonyManager telephonyManager;

    private DualSimHelper(Context context) {
        telephonyManager = (TelephonyManager) context.getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The first caller's context builds the instance and later contexts are ignored. Only its
     * application context is used, so no activity is held.
     */
    public static synchronized DualSimHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DualSimHelper(context);
        }
        return instance;
    }

    public boolean isFirstSimReady() {
        return isSimReady(0);
    }

    public boolean isSecondSimReady() {
        return isSimReady(1);
    }

    private boolean isSimReady(int slot) {
        // From API 26 each slot is asked by index. On older releases only the default SIM can be
        // asked, so slot 1 always reads not ready.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return telephonyManager.getSimState(slot) == TelephonyManager.SIM_STATE_READY;
        }
        return slot == 0 && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /** A call rings or is off the hook. */
    public boolean isInCall(Context context) {
        return telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }
}
