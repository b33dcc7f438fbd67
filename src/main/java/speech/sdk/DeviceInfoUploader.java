package speech.sdk;

import android.content.Context;

import com.torsazo.android.push.PushApi;

/**
 * Keeps which device the push link was started for (startPush) until the push service stops.
 * The code names no upload endpoint for it, so nothing is sent.
 */
public class DeviceInfoUploader {
    private static final DeviceInfoUploader instance = new DeviceInfoUploader();
    private Context context;
    private PushApi.DeviceType deviceType;

    public static DeviceInfoUploader getInstance() {
        return instance;
    }

    public synchronized void start(Context context, PushApi.DeviceType deviceType) {
        this.context = context.getApplicationContext();
        this.deviceType = deviceType;
        Logger.debug("DeviceInfoUploader", "start, deviceType:" + deviceType);
    }

    public synchronized void stop() {
        context = null;
        deviceType = null;
    }
}
