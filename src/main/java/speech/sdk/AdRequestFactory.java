/*
 * Builds Volley requests that fetch banner or pop-up ads, choosing the URL, HTTP method and
 * response handling from a type code. Both kinds send the same JSON body, built by
 * AdDataManager.buildRequestBean. When the result is non-empty, the listener stores the data in
 * AdDataManager and then sends a local broadcast. The caller must add the returned request to a
 * queue itself.
 */
package speech.sdk;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

public class AdRequestFactory {

    public static AcceptLanguageJsonRequest createRequest(final Context context, int type) {
        // The region comes from RegionUtils.isOversea. Overseas requests use POST and others use
        // GET, unless type 2 overrides the method.
        return createRequestForRegion(context, type, RegionUtils.isOversea());
    }

    public static AcceptLanguageJsonRequest createRequestForRegion(final Context context, int type, boolean oversea){
        Response.Listener<String> listener = null;
        String url = "";
        // This is only the default; type 2 forces POST below.
        int method = oversea ? Request.Method.POST : Request.Method.GET;

        // 1: banner, 2: pop
        if (type == 1) {
            listener = new Response.Listener<String>() {

                @Override
                public void onResponse(String jsonString) {
                    Logger.error("FetchAdFactory", jsonString);
                    // A parse failure or a missing or empty result list ends here, without saving
                    // or broadcasting anything.
                    BannerResponse response = JsonParser.fromJson(jsonString, BannerResponse.class);
                    List<BannerResult> ads = response == null ? null : response.result;
                    if (ads == null || ads.size() == 0) {
                        return;
                    }
                    Logger.error("FetchAdFactory", ads.toString());
                    // Both the fetch time and the re-serialized list are stored, rather than the
                    // raw response string.
                    AdDataManager.getInstance().saveTime(context, System.currentTimeMillis());
                    AdDataManager.getInstance().saveBanners(context, JsonParser.toJson(ads));

                    // The broadcast is sent only after storing, so a receiver that reads
                    // AdDataManager finds the new banners.
                    Intent intent = new Intent("action_banner_ready");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            };

            if (oversea) {
                url = "https://banner-oversea.example/api/vpa/banner";
            }else {
                url = "https://banner.example/api/watch/banner";
            }
        } else if (type == 2) {
            listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String jsonString) {
                    Logger.error("FetchAdFactory", jsonString);
                    // Pop responses are parsed as a bare JSON array of PopAd, unlike banners,
                    // which are wrapped in BannerResponse.
                    List<PopAd> ads = JsonParser.parseList(jsonString, PopAd.class);
                    if (ads == null || ads.size() == 0) {
                        return;
                    }
                    Logger.error("FetchAdFactory", ads.toString());

                    if (!ads.isEmpty()) {
                        // Here the raw JSON string is stored, not the parsed list.
                        AdDataManager.getInstance().savePop(jsonString);
                        Intent intent = new Intent("action_pop_ready");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
            };
            url = "https://pop.example/api/companion/pop";
            // Pop requests use POST regardless of region.
            method = Request.Method.POST;
        }
        // For any other type the listener stays null and the URL empty, yet a request is still
        // built with this body.
        CommonAdRequestBean adRequestBean = AdDataManager.getInstance().buildRequestBean(context);
        Logger.error("FetchAdFactory", adRequestBean.toString());
        String body = JsonParser.toJson(adRequestBean);
        Logger.debug("FetchAdFactory", "Generate request %s: %s", url, body);
        // Copied to a final local so that the anonymous error listener can log it.
        final String finalUrl = url;
        return new AcceptLanguageJsonRequest(method,
                url, body, listener, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error("FetchAdFactory", "Error fetch: " + finalUrl, error);
            }
        });
    }
}
