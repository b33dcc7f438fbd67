package speech.sdk;

import android.content.Context;

import com.android.volley.Request;

/**
 * The ad requests' side of the operation module: stores what the ad server answered and builds
 * the requests, through the module's OperationApi.
 */
public class AdDataManager {
    private static final AdDataManager INSTANCE = new AdDataManager();

    public static AdDataManager getInstance() {
        return INSTANCE;
    }

    public void saveTime(Context context, long time) {
        OperationManager.getApi().setLastBannerTime(context, time);
    }

    public void saveBanners(Context context, String json) {
        OperationManager.getApi().setBannerList(context, json);
    }

    public void savePop(String json) {
        OperationManager.getApi().setPopList(json);
    }

    public CommonAdRequestBean buildRequestBean(Context context) {
        return OperationManager.getApi().getBannerRequestBean(context);
    }

    public void addRequest(Request<?> request) {
        OperationManager.getApi().addRequest(request);
    }
}
