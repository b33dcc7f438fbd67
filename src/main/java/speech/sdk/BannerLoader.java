/*
 * Delivers the parsed banner list to a callback. If the operation API already holds cached banner
 * JSON, the callback runs at once. If the cache is empty, it queues a banner request and waits for
 * the local "action_banner_ready" broadcast. Only one receiver is held at a time, and the owner
 * stops listening through unregisterBannerReceiver.
 */
package speech.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.torsazo.companion.WearableModule;

import java.util.Collections;
import java.util.List;

public class BannerLoader {
    private final Context context;
    private BroadcastReceiver receiver;

    public BannerLoader(Context context) {
        this.context = context;
    }

    /**
     * The callback may run inside this call or later from the broadcast. With a null callback the
     * request is still queued.
     */
    public void loadBanners(@Nullable final BannerCallback callback) {
        String alladsString = OperationManager.getApi().getBannerList();
        // An empty string is the stored default, so it means nothing has been cached yet.
        if (alladsString.isEmpty()) {
            // Dropping any earlier receiver first keeps a single registration when loadBanners is
            // called again while still waiting.
            if (receiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            }
            AcceptLanguageJsonRequest adRequest = AdRequestFactory.createRequest(context, 1);
            WearableModule.getAppRequestQueue().add(adRequest);
            IntentFilter filter = new IntentFilter("action_banner_ready");
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("action_banner_ready".equals(intent.getAction())) {
                        if (callback != null) {
                            // The cache is read again here because the intent's extras are not
                            // used. The receiver stays registered, so each later broadcast calls
                            // the callback again.
                            callback.onBannerFetched(parseBanners(OperationManager.getApi().getBannerList()));
                        }
                    }
                }
            };
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        } else {
            if (callback != null) {
                callback.onBannerFetched(parseBanners(alladsString));
            }
        }
    }

    public void unregisterBannerReceiver() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    /**
     * Returns whatever fastjson yields, possibly null, and sorts non-empty lists by BannerResult's
     * natural ordering.
     */
    private List<BannerResult> parseBanners(String json) {
        List<BannerResult> bannerResultList = JSON.parseArray(json, BannerResult.class);
        if (bannerResultList != null && bannerResultList.size() > 0) {
            Collections.sort(bannerResultList);
        }
        return bannerResultList;
    }

    public interface BannerCallback {
        void onBannerFetched(List<BannerResult> banners);
    }
}
