package speech.sdk;

/**
 * A watch to bind to a sport service: the watch's device id, the phone side's id (its Bluetooth
 * address) and the kind of device.
 */
public class DeviceBindInfo {
    public final String deviceId;
    public final String companionDeviceId;
    public final int deviceType;

    public DeviceBindInfo(String deviceId, String companionDeviceId, int deviceType) {
        this.deviceId = deviceId;
        this.companionDeviceId = companionDeviceId;
        this.deviceType = deviceType;
    }
}
