/*
 * doInBackground resolves the peer, fetches all data items, keeps those whose URI host is that
 * peer and whose path starts with watchface, and sorts them into face entries and the
 * hidden-components list. Face entries become WatchFaceInfo through toWatchFaceInfo, with defaults
 * for missing keys. onPostExecute hands the result and the peer id used, including one picked
 * here, to the callback on the main thread.
 */
package speech.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.wear.watchface.WatchFaceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the watch faces from the watch's data items off the main thread. Each face is an item
 * /watchface/info/<package>/<class> of the peer, with component, display_name, preview (asset),
 * visibility, config_action, configable and sort_position; /watchface/hidden lists the changed
 * components. Without a peer id the first connected node is asked. A null result means the
 * lookup failed.
 */
public class WatchFaceLoadTask extends AsyncTask<Void, Void, WatchFaceLoadResult> {
    private static final String TAG = "WatchFaceLoadTask";

    public interface WatchFaceLoadCallback {
        void onWatchFacesLoaded(WatchFaceLoadResult result, String peerId);
    }

    private final TorsazoApiClient apiClient;
    private final WatchFaceLoadCallback callback;
    /**
     * Not final: filled in from the first connected node when null, and that id is what the
     * callback receives.
     */
    private String peerId;

    public WatchFaceLoadTask(Context context, TorsazoApiClient apiClient, WatchFaceLoadCallback callback,
                             String peerId) {
        this.apiClient = apiClient;
        this.callback = callback;
        this.peerId = peerId;
    }

    @Override
    protected WatchFaceLoadResult doInBackground(Void... params) {
        // await blocks the calling thread, which is why this runs in doInBackground.
        if (peerId == null) {
            NodeApi.GetConnectedNodesResult nodes =
                    WearableApi.CHANNEL_API.getConnectedNodes(apiClient).await();
            if (!nodes.getStatus().isSuccess() || nodes.getNodes().isEmpty()) {
                Log.w(TAG, "no connected node");
                return null;
            }
            // Only the first node is used when several are connected.
            peerId = nodes.getNodes().get(0).getId();
        }
        DataItemBuffer buffer = WearableApi.NODE_API.getDataItems(apiClient).await();
        try {
            if (!buffer.getStatus().isSuccess()) {
                Log.e(TAG, "get dataitems failed");
                return null;
            }
            WatchFaceLoadResult result = new WatchFaceLoadResult();
            result.watchFaces = new ArrayList<WatchFaceInfo>();
            for (DataItem item : buffer) {
                // Items from every node come back; the URI host is the node that wrote the item.
                if (!peerId.equals(item.getUri().getHost())) {
                    continue;
                }
                // Example: /watchface/info/com.example/Face gives segments [watchface, info,
                // com.example, Face], so segments.get(1) picks the kind of item.
                List<String> segments = item.getUri().getPathSegments();
                if (segments.size() < 2 || !"watchface".equals(segments.get(0))) {
                    continue;
                }
                DataMap map = DataItemSource.fromDataItem(item).getDataMap();
                if ("info".equals(segments.get(1))) {
                    result.watchFaces.add(toWatchFaceInfo(map));
                } else if ("hidden".equals(segments.get(1))) {
                    // A later hidden item replaces this list rather than adding to it.
                    result.componentNames = new ArrayList<ComponentName>();
                    for (String name : map.getStringArrayList("components")) {
                        result.componentNames.add(ComponentName.unflattenFromString(name));
                    }
                }
            }
            return result;
        } finally {
            // The buffer is released on every path, including the early null return.
            buffer.release();
        }
    }

    private static WatchFaceInfo toWatchFaceInfo(DataMap map) {
        WatchFaceInfo info = new WatchFaceInfo();
        String component = map.getString("component");
        info.mComponentName = component == null ? null : ComponentName.unflattenFromString(component);
        info.mDisplayName = map.getString("display_name", "");
        info.mPreviewImageAsset = map.getAsset("preview");
        // Missing keys fall back to an empty name, visible, not configable and sort position 0; a
        // missing component leaves mComponentName null.
        info.mVisibility = map.getInt("visibility", WatchFaceInfo.VISIBILITY_VISIBLE);
        info.mConfigAction = map.getString("config_action");
        info.isConfigable = map.getBoolean("configable", false);
        info.sortPosition = map.getInt("sort_position", 0);
        return info;
    }

    @Override
    protected void onPostExecute(WatchFaceLoadResult result) {
        callback.onWatchFacesLoaded(result, peerId);
    }
}
