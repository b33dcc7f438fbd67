/*
 * Produces a 32-hex-character device identifier. A fallback built from build properties and a
 * hardware id is computed once at class load. getDeviceId then tries on each call to replace it
 * with a hash of the Wi-Fi MAC and the telephony device id, and keeps that result once it
 * succeeds.
 */
package speech.sdk;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class DeviceIdUtils {

    /**
     * Computed during class initialization, so HardwareInfo and DebugLogger are called the first
     * time this class is touched.
     */
    private volatile static String fallbackId = buildBackupDeviceId();
    private volatile static String deviceId = fallbackId;

    /**
     * 使用硬件信息拼成字符串，并进行SHA1求摘要，以生成唯一ID
     *
     * @return String 返回生成ID
     */
    private static String buildBackupDeviceId() {
        StringBuffer idBuffer = new StringBuffer();
        idBuffer.append(android.os.Build.MODEL + HardwareInfo.getHardwareId())
                .append(Build.FINGERPRINT + Build.HARDWARE);
        String backupId = HardwareInfo.getHardwareId();
        try {
            // SHA-1 yields 40 hex characters and the first 32 are kept. If hashing throws, the raw
            // hardware id assigned above is returned instead.
            backupId = Sha1Hasher.sha1Hex(idBuffer.toString()).substring(0, 32);
        } catch (UnsupportedEncodingException e) {
            DebugLogger.errorWithThrowable("[SpeechSDK]DeviceIdUtils", "UnsupportedEncodingException", e);
        } catch (NoSuchAlgorithmException e) {
            DebugLogger.errorWithThrowable("[SpeechSDK]DeviceIdUtils", "NoSuchAlgorithmException", e);
        } finally {
            DebugLogger.info("[SpeechSDK]DeviceIdUtils", "Backup device id: " + backupId);
        }
        return backupId;
    }

    /**
     * 使用Mac和IMEI拼成字符串，并进行SHA1求摘要，以生成唯一ID
     * 每次去更新deviceId，直到获取到正常的Id结束
     *
     * @return String 返回生成ID
     */
    public static synchronized String getDeviceId(Context context) {
        // The id is recomputed only while the cached value still equals the fallback. An unusable
        // or failed lookup is therefore retried on the next call, while a successful one is final.
        if (deviceId.equals(DeviceIdUtils.fallbackId) && context != null) {
            String wifiMac = "";

            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (wm != null && wm.getConnectionInfo() != null) {
                wifiMac = wm.getConnectionInfo().getMacAddress();
            }

            // Stays null when there is no telephony service. StringBuffer then appends the text
            // null after the MAC.
            String deviceID = null;
            if (tm != null) {
                deviceID = tm.getDeviceId();
            }

            // Mac无效且IMEI为空时使用备用ID
            if (("02:00:00:00:00:00".equals(wifiMac) || TextUtils.isEmpty(wifiMac))
                    && TextUtils.isEmpty(deviceID)) {
                deviceId = fallbackId;
                return deviceId;
            }

            StringBuffer idBuffer = new StringBuffer();
            idBuffer.append(wifiMac).append(deviceID);

            try {
                // If hashing throws, deviceId keeps the fallback value and the next call tries
                // again.
                deviceId = Sha1Hasher.sha1Hex(idBuffer.toString()).substring(0, 32);
            } catch (UnsupportedEncodingException e) {
                DebugLogger.errorWithThrowable("[SpeechSDK]DeviceIdUtils", "UnsupportedEncodingException", e);
            } catch (NoSuchAlgorithmException e) {
                DebugLogger.errorWithThrowable("[SpeechSDK]DeviceIdUtils", "NoSuchAlgorithmException", e);
            } finally {
                DebugLogger.info("[SpeechSDK]DeviceIdUtils", "Device id: " + deviceId);
            }
        }

        return deviceId;
    }
}
