/*
 * Installs an OperationProvider backed by the given host as the operation API. It then queues a
 * banner request when the stored last banner time is more than 24 hours old; a never-set time of 0
 * always qualifies.
 */
package speech.sdk;

import android.content.Context;

import com.torsazo.companion.WearableModule;

public class OperationInitializer {
    public static void init(Context context, OperationHost host) {
        //初始化opapi实现类
        OperationManager.getInstance().setApi(new OperationProvider(host));
        // 初始化时更新一下banner的数据
        long lasttime = OperationBannerPrefs.getLastBannerTime();
        // 一天跟新一次,如果一天也没有启动应用
        if ((System.currentTimeMillis() - lasttime) > 24*60*60*1000l) {
            AcceptLanguageJsonRequest request = AdRequestFactory.createRequest(context, 1);
            WearableModule.getAppRequestQueue().add(request);
        }
    }
}
