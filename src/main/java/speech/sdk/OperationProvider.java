/*
 * Implements OperationApi by delegating in three ways. Banner and pop-up data are stored through
 * OperationBannerPrefs. Browser and banner-request calls go to the OperationHost given at
 * construction. Volley requests are added to the app's shared request queue.
 */
package speech.sdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.Request;
import com.torsazo.companion.WearableModule;

public class OperationProvider implements OperationApi {

    private OperationHost host;

    public OperationProvider(OperationHost host) {
        this.host = host;
    }


    @Override
    public void setLastBannerTime(Context context, long lastBannerTime) {
        OperationBannerPrefs.setLastBannerTime(lastBannerTime);
    }

    @Override
    public void setBannerList(Context context, String list) {
        OperationBannerPrefs.setBannerList(list);
    }

    @Override
    public String getBannerList() {
        return OperationBannerPrefs.getBannerList();
    }

    @Override
    public void setPopList(String list) {
        OperationBannerPrefs.setPopList(list);
    }

    @Override
    public String getPopList() {
        return OperationBannerPrefs.getPopList();
    }

    @Override
    public CommonAdRequestBean getBannerRequestBean(Context context) {
        // These two methods delegate to the host, so the host given to the constructor must be
        // non-null.
        return host.getBannerRequestBean(context);
    }

    @Override
    public void openBrowser(Context context, @Nullable String url, @NonNull String title) {
        host.openBrowser(context, url, title);
    }

    @Override
    public void addRequest(Request<?> request) {
        WearableModule.getAppRequestQueue().add(request);
    }
}
