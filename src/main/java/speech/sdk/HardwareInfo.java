package speech.sdk;

import android.os.Build;

/**
 * A string made of the phone's hardware description, the same on every start.
 */
public class HardwareInfo {

    public static String getHardwareId() {
        return Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER
                + Build.PRODUCT;
    }
}
