package speech.sdk;

import android.content.Context;

import com.torsazo.companion.setting.CompanionSetting;

/**
 * Opens WeChat sport binding for a watch; without a given watch, for the paired one (its stored
 * device id and this phone's stored device address).
 */
public class WechatSportLauncher {
    public static void launch(Context context, DeviceBindInfo info) {
        if (info == null) {
            info = new DeviceBindInfo(CompanionSetting.getWearDeviceId(context),
                    CompanionSetting.getDeviceAddress(context), 1);
        }
        WechatSportHelper.startBind(context, info);
    }
}
