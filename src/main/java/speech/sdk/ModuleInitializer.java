/*
 * Starts the operation module with a host that this app supplies. The host opens the app's own
 * browser screen for a URL and builds the ad request that describes the paired watch, the phone
 * and the account session. OperationInitializer keeps the host and calls it later, so init must
 * run before the module needs either service.
 */
package speech.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.torsazo.companion.BrowserActivity;
import com.torsazo.companion.setting.CompanionSetting;

/**
 * Starts the modules the main screen shows: the operation module (banners and pop-up ads), with
 * this app as its host: the app's browser, and the watch and phone the ad requests describe.
 */
public class ModuleInitializer {
    private static final OperationHost HOST = new OperationHost() {
        @Override
        public void openBrowser(Context context, String url, String title) {
            Intent intent = new Intent(context, BrowserActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("key_title", title);
            // Starting an activity from a Context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK. An Activity context keeps the browser in the caller's task.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }

        @Override
        public CommonAdRequestBean getBannerRequestBean(Context context) {
            // The bean is built fresh on each request, so it carries the watch settings, phone
            // build and session id as they are at that moment.
            CommonAdRequestBean bean = new CommonAdRequestBean();
            bean.watchDeviceId = CompanionSetting.getWearDeviceId(context);
            // The watch's numeric version is sent as text.
            bean.ticwearVersion = String.valueOf(CompanionSetting.getWearVersionNumber());
            bean.ticwearVersionName = CompanionSetting.getWearVersion();
            bean.ticwearRegion = CompanionSetting.getWearVersionRegion();
            bean.ticwearChannel = CompanionSetting.getWearChannel();
            bean.watchDeviceType = CompanionSetting.getWearModel();
            bean.phoneDeviceId = DeviceIdUtil.getDeviceId(context);
            bean.phoneDeviceType = Build.MODEL;
            bean.phoneVersion = AppContext.getVersionCode();
            bean.phoneVersionName = AppContext.getVersionName();
            bean.sysVersion = Build.VERSION.RELEASE;
            bean.address = CompanionSetting.getDeviceAddress(context);
            bean.sessionId = AccountPrefsStore.getSessionId();
            return bean;
        }
    };

    public static void init() {
        // The module gets the application context rather than a screen's context.
        OperationInitializer.init(AppContext.get(), HOST);
    }
}
