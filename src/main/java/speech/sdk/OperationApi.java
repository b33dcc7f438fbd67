package speech.sdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.Request;

/**
 * What the operation module (banners and pop-up ads) needs from the app: its stored lists, the
 * body of its requests, the request queue and a browser.
 */
public interface OperationApi {
    void setLastBannerTime(Context context, long lastBannerTime);

    void setBannerList(Context context, String list);

    String getBannerList();

    void setPopList(String list);

    String getPopList();

    CommonAdRequestBean getBannerRequestBean(Context context);

    void openBrowser(Context context, @Nullable String url, @NonNull String title);

    void addRequest(Request<?> request);
}
