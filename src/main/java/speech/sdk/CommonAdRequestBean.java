/*
 * Request body for ad fetches. AdDataManager fills the fields and AdRequestFactory serializes
 * them, and fastjson renames each annotated field to its snake_case key, such as watchDeviceId to
 * watch_device_id.
 */
package speech.sdk;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.android.common.json.JsonBean;

public class CommonAdRequestBean implements JsonBean{

    @JSONField(name = "watch_device_id")
    public String watchDeviceId;

    @JSONField(name = "ticwear_version")
    public String ticwearVersion;

    @JSONField(name = "ticwear_version_name")
    public String ticwearVersionName;

    @JSONField(name = "ticwear_region")
    public String ticwearRegion;

    @JSONField(name = "ticwear_channel")
    public String ticwearChannel;

    @JSONField(name = "phone_device_id")
    public String phoneDeviceId;

    @JSONField(name = "phone_device_type")
    public String phoneDeviceType;

    /**
     * Channel and version are ints, so they serialize as JSON numbers while the other identifiers
     * are strings.
     */
    @JSONField(name = "phone_channel")
    public int phoneChannel;

    @JSONField(name = "phone_version")
    public int phoneVersion;

    @JSONField(name = "phone_version_name")
    public String phoneVersionName;

    @JSONField(name = "watch_device_type")
    public String watchDeviceType;

    @JSONField(name = "sys_version")
    public String sysVersion;

    /**
     * This field has no annotation, so its JSON key is simply address.
     */
    public String address;

    @JSONField(name = "session_id")
    public String sessionId;

    @Override
    public String toString() {
        // Multi-line dump used for debug logs. phoneVersionName and watchDeviceType are not
        // included in it.
        return "CommonAdRequestBean: " +
                "\n\twatchDeviceId=" + watchDeviceId +
                "\n\tticwearVersion=" + ticwearVersion +
                "\n\tticwearVersionName=" + ticwearVersionName +
                "\n\tticwearRegion=" + ticwearRegion +
                "\n\tticwearChannel=" + ticwearChannel +
                "\n\tphoneDeviceId=" + phoneDeviceId +
                "\n\tphoneDeviceType=" + phoneDeviceType +
                "\n\tphoneChannel=" + phoneChannel +
                "\n\tphoneVersion=" + phoneVersion +
                "\n\tsysVersion=" + sysVersion +
                "\n\taddress=" + address +
                "\n\tsessionId=" + sessionId + "\n\t";
    }
}
