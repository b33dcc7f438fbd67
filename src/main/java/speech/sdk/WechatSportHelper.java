/*
 * Opens the in-app browser on a fixed bind page, passing the watch's device id, the companion
 * device id and the device type as query parameters.
 */
package speech.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torsazo.companion.BrowserActivity;
import com.torsazo.companion.R;

/**
 * WeChat sport: binds the watch to the user's WeChat sport on the vendor's WeChat platform page.
 */
public class WechatSportHelper {
    private static final String BIND_URL = "https://wechat-platform.vendor-cn.example/sport/bind";

    public static void startBind(Context context, DeviceBindInfo info) {
        // The builder appends the three values in this order and percent-encodes each one.
        String url = Uri.parse(BIND_URL).buildUpon()
                .appendQueryParameter("device_id", info.deviceId)
                .appendQueryParameter("companion_device_id", info.companionDeviceId)
                .appendQueryParameter("device_type", String.valueOf(info.deviceType))
                .build().toString();
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("can_goback", true);
        intent.putExtra("key_title", context.getString(R.string.label_wechat_sport));
        // A non-Activity context, such as a service or the application, can start an activity only
        // in a new task. An Activity context keeps the page in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
