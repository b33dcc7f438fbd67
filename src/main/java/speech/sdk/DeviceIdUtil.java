package speech.sdk;

import android.content.Context;

/**
 * The ids this phone is known by on the servers. All of them are the device id of
 * {@link DeviceIdUtils}.
 */
public class DeviceIdUtil extends DeviceIdUtils {

    public static String getUserId(Context context) {
        return getDeviceId(context);
    }

    public static String getPhoneId(Context context) {
        return getDeviceId(context);
    }
}
