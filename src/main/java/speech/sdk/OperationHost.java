/*
 * Callbacks the hosting app supplies for opening URLs and building banner requests.
 */
package speech.sdk;

import android.content.Context;

public interface OperationHost {
    void openBrowser(Context context, String url, String title);
    CommonAdRequestBean getBannerRequestBean(Context context);
}
