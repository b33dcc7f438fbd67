/*
 * Serves onebox searches for remote callers. search hands each request to a shared pool of three
 * threads, where queryOnebox posts the request as JSON over HTTP, and the outcome goes back
 * through the caller's OneboxCallback. queryOnebox never throws: any exception, a status other
 * than 200, or a body without content becomes a response with code 8 and null data. When the
 * request carries no location, the address field is built from the last fused location stored for
 * the search service.
 */
package speech.sdk;

import android.os.HandlerThread;
import android.os.RemoteException;
import android.util.Log;

import com.torsazo.android.search.OneboxRequest;
import com.torsazo.android.search.ParamItem;
import com.torsazo.android.search.SearchService;
import com.torsazo.android.search.internal.OneboxSearchResponse;
import com.torsazo.wear.location.FusedLocationInfo;
import com.torsazo.wear.util.GeoPoint;
import com.torsazo.wear.util.GeoUtil;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OneboxSearchStub extends SearchService2.Stub {

    /**
     * Static, so every instance shares the same three worker threads; further requests wait in the
     * pool's queue until a thread is free.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private SearchService searchService;

    public OneboxSearchStub(SearchService searchService, String packageName) {
        this.searchService = searchService;
    }

    @Override
    public void search(final OneboxCallback callback, final OneboxRequest request) throws RemoteException {
        AppLog.debug("SearchServiceStub", "Request onebox");
        // The HandlerThread serves only as a Runnable here: the executor calls its run method on a
        // pool thread, and the thread object itself is never started.
        executor.submit(new HandlerThread("OneboxCaller") {
            @Override
            public void run() {
                AppLog.debug("SearchServiceStub", "Request onebox " + request.getTask() + " " +
                        request.getSearchType());
                // A RemoteException from delivering the result, such as when the caller's process
                // has gone away, is only printed and the request is not retried.
                try {
                    callback.onResult(queryOnebox(request));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private OneboxSearchResponse queryOnebox(OneboxRequest request) {
        try {
            String oneboxUrl = "";
            if ("".equals(request.getSearchType())) {
                oneboxUrl = "";
            } else {
                oneboxUrl = "https://m.search.example/search/detail";
            }
            HttpPost httpPost = new HttpPost(oneboxUrl);
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("task", request.getTask());
            jsonRequest.put("user_id", "");
            jsonRequest.put("device_id", "");
            // With no location in the request, the address comes from the stored fused location;
            // otherwise six commas are put before the request location, which leaves the first six
            // fields empty.
            if (request.getLocation() == null) {
                jsonRequest.put("address", getLocationString2());
            } else {
                jsonRequest.put("address", ",,,,,," + request.getLocation());
            }
            if ("".equals(request.getSearchType())) {
                jsonRequest.put("output", "watch");
            }
            jsonRequest.put("version", String.valueOf(request.getVersionCode()));
            jsonRequest.put("appkey", request.getAppKey() == null ? "" : request.getAppKey());
            // A fresh random UUID gives each call its own message id.
            jsonRequest.put("msg_id", UUID.randomUUID().toString());

            JSONArray jsonParams = new JSONArray();
            // Each ParamItem becomes a key/value object in the params array, in list order; a null
            // list throws inside the try and so ends in the failure response.
            for (ParamItem param : request.getParams()) {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("key", param.key);
                jsonParam.put("value", param.value);
                jsonParams.put(jsonParam);
            }
            jsonRequest.put("params", jsonParams);

            AppLog.debug("SearchServiceStub", "Call onebox with request " + jsonRequest.toString());

            httpPost.setEntity(new StringEntity(jsonRequest.toString(), "UTF-8"));

            HttpClient client = new DefaultHttpClient();

            HttpResponse httpResponse = client.execute(httpPost);
            AppLog.debug("SearchServiceStub", "Call onebox with status " + httpResponse.getStatusLine().getStatusCode());
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                String contentString = EntityUtils.toString(httpResponse.getEntity());
                AppLog.debug("SearchServiceStub", "Call onebox with result " + contentString);
                JSONObject searchResults = new JSONObject(contentString);
                // A 200 body without a content key falls through to the failure response. content
                // must hold a data array, and semantic, when present, is passed on re-serialized
                // as a string. optString yields an empty string when msgId is missing.
                if (searchResults.has("content")) {
                    JSONObject content = searchResults.getJSONObject("content");
                    JSONArray data = content.getJSONArray("data");
                    String semantic = null;
                    if (content.has("semantic")) {
                        semantic = content.getJSONObject("semantic").toString();
                    }
                    return new OneboxSearchResponse(0, data.toString(), content.optString("msgId"), semantic);
                }
            }
        } catch (Exception e) {
            AppLog.debug("SearchServiceStub", "Fail to get onebox response: " + e.getMessage(), e);
        }
        return new OneboxSearchResponse(8, null, "", null);
    }

    /**
     * Joins the stored location's region and address fields with commas and then appends latitude
     * and longitude, which GeoUtil converts from GCJ to Baidu coordinates.
     */
    private String getLocationString2() {
        FusedLocationInfo location = LocationServiceStub.loadLastInfo(searchService);
        GeoPoint baiduGeoPoint =
                GeoUtil.convertGCJToBaidu(
                        new GeoPoint(
                                location.getLatitude(),
                                location.getLongitude()));

        StringBuffer sb = new StringBuffer();
        sb.append(location.getCountry());
        sb.append(",");
        sb.append(location.getProvince());
        sb.append(",");
        sb.append(location.getCity());
        sb.append(",");
        sb.append(location.getCounty());
        sb.append(",");
        sb.append(location.getAddress());
        sb.append(",");
        sb.append(location.getAddress());
        sb.append(",");
        sb.append(baiduGeoPoint.getLat());
        sb.append(",");
        sb.append(baiduGeoPoint.getLng());

        // The built string is logged only when debug logging is enabled for this tag.
        if (Log.isLoggable("SearchServiceStub", Log.DEBUG)) {
            Log.d("SearchServiceStub", "getLocationString(Baidu) " + sb.toString());
        }
        return sb.toString();
    }
}
