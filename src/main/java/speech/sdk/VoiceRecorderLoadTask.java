/*
 * Background task that loads voice recordings from the first connected node and copies their file
 * assets into recorderDir. It first fetches a list item from that node, where each key is a title
 * that is then fetched from its own voice path. Titles with no item are removed from the list map,
 * which is uploaded again. If the list item is absent, it scans all data items under
 * voice_recorder instead. onPostExecute hands the collected items, or null on failure, to the
 * callback unless the task was cancelled.
 */
package speech.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.torsazo.companion.TorsazoClient;
import com.torsazo.wear.util.AssetUtil;
import com.torsazo.wear.util.WearPathUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class VoiceRecorderLoadTask
        extends AsyncTask<Void, Void, List<DataItemSource>> {
    /**
     * May be null, which notifyResult checks before calling it.
     */
    private VoiceRecorderLoadTask.Callback2 listener;

    /**
     * Compares only the first path segment: "/voice_recorder/voice/x" has segments
     * [voice_recorder, voice, x] and matches "voice_recorder". A null URI or empty value gives
     * false.
     */
    public static boolean isFirstPathSegment(Uri uri, String value) {
        if ((uri == null) || (TextUtils.isEmpty(value))) {
            return false;
        }
        List<String> pathSegments = uri.getPathSegments();
        return (!pathSegments.isEmpty()) && (pathSegments.get(0).equals(value));
    }

    /**
     * The single-argument URLEncoder.encode uses the platform default charset, and spaces become
     * "+": "my rec" gives "/voice_recorder/voice/my+rec".
     */
    public static String buildVoicePath(String title) {
        return "/voice_recorder/voice/" + URLEncoder.encode(title);
    }

    public VoiceRecorderLoadTask(Context paramContext, VoiceRecorderLoadTask.Callback2 paramCallback) {
        listener = paramCallback;
    }

    /**
     * Canonical paths resolve ".." and links. The trailing separator stops a sibling such as
     * "voice_recorder2" from matching. A title like "../x" resolves outside the folder and gives
     * false, as does an IOException.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean isVoiceRecorderItem(DataEvent2 paramDataEvent2) {
        return isFirstPathSegment(paramDataEvent2.getUri(), "voice_recorder");
    }

    @Override
    protected List<DataItemSource> doInBackground(Void... params) {
        // Cancellation is checked only here, at the start.
        if (this.isCancelled()) {
            Log.w("VoiceRecorderLoadTask", "task is cancelled!");
            return null;
        } else {
            File dir = new File(FileShareUtils.recorderDir);
            // The recordings are saved here, so the folder must exist first.
            dir.mkdirs();
            Uri.Builder builder = new Uri.Builder();
            // Blocking awaits are acceptable on this background thread. Only the first connected
            // node is used.
            NodeApi.GetConnectedNodesResult connectedNodesResult = WearableApi.CHANNEL_API.getConnectedNodes(TorsazoClient.getInstance()).await();
            if (connectedNodesResult.getStatus().isSuccess() && !connectedNodesResult.getNodes().isEmpty()) {
                String phoneId = connectedNodesResult.getNodes().get(0).getId();
                TorsazoDataApi.DataItemResult dataItemResult = WearableApi.NODE_API.getDataItem(TorsazoClient.getInstance(), WearPathUtils.wearUri(phoneId, "/voice_recorder/list")).await();
                // A failed fetch returns null, so the callback receives null rather than an empty
                // list.
                if (!dataItemResult.getStatus().isSuccess()) {
                    Log.e("VoiceRecorderLoadTask", "get dataitem filed");
                    return null;
                } else {
                    List<DataItemSource> result = new ArrayList<DataItemSource>();
                    List<String> pathList;
                    if (dataItemResult.getDataItem() == null) {
                        Log.e("VoiceRecorderLoadTask", "get dataitem null");
                        // With no list item, falls back to scanning every data item and keeps only
                        // those whose path starts with voice_recorder.
                        DataItemBuffer buffer = WearableApi.NODE_API.getDataItems(TorsazoClient.getInstance()).await();
                        if (!buffer.getStatus().isSuccess()) {
                            if (Log.isLoggable("VoiceRecorderLoadTask", Log.ERROR)) {
                                Log.e("VoiceRecorderLoadTask", "get dataitem filed");
                            }
                            // The buffer is released on both the failure and the success path.
                            buffer.release();
                            return null;
                        } else {
                            for (DataEvent2 item : buffer) {
                                if (item != null && isVoiceRecorderItem(item)) {
                                    DataItemSource source = DataItemSource.fromDataItem(item);
                                    DataMap map = source.getDataMap();
                                    // Needs a map, a file asset and a non-empty title. The item is
                                    // added to the result even when its file already exists, and
                                    // the file is written only when missing and inside the folder.
                                    if (map != null && (map.getAsset("file") != null) && (!TextUtils.isEmpty(map.getString("title")))) {
                                        result.add(source);
                                        File file = new File(dir, map.getString("title"));
                                        if (isInsideDir(dir, file) && !file.exists()) {
                                            AssetUtil.saveAssetToFile(TorsazoClient.getInstance(), map.getAsset("file"), file);
                                        }
                                    }
                                }
                            }
                            buffer.release();
                        }
                    } else {
                        DataItemSource source = DataItemSource.fromDataItem(dataItemResult.getDataItem());
                        DataMap map = source.getDataMap();
                        pathList = new ArrayList<>();
                        // Each key of the list map is treated as a recording title.
                        if ((map != null) && (map.size() > 0)) {
                            Log.e("VoiceRecorderLoadTask", "get dataitem dataMap = " + map);
                            for (String title : map.keySet()) {
                                TorsazoDataApi.DataItemResult main = WearableApi.NODE_API.getDataItem(TorsazoClient.getInstance(), WearPathUtils.wearUri(phoneId, buildVoicePath(title))).await();
                                // A failed fetch or a missing item marks the title for removal
                                // from the list.
                                if (!main.getStatus().isSuccess() || main.getDataItem() == null) {
                                    pathList.add(title);
                                } else {
                                    DataItemSource source2 = DataItemSource.fromDataItem(main.getDataItem());
                                    DataMap map2 = source2.getDataMap();
                                    if ((map2 != null) && (map2.getAsset("file") != null) && (!TextUtils.isEmpty(map2.getString("title")))) {
                                        result.add(source2);
                                        File file = new File(dir, map2.getString("title"));
                                        if (isInsideDir(dir, file) && !file.exists()) {
                                            AssetUtil.saveAssetToFile(TorsazoClient.getInstance(), map2.getAsset("file"), file);
                                        }
                                    }
                                }
                            }
                            // Removal waits until the loop over the key set has finished.
                            if (pathList.size() > 0) {
                                for (String rawPath : pathList) {
                                    map.remove(rawPath);
                                }
                            }
                            // Uploads the list again as urgent, even when no title was removed.
                            DataItemUploader.upload(DataItemBuilder.fromSource(source).setUrgent().toPutDataRequest());
                            return result;
                        } else {
                            // An empty or null list map gives an empty result and no upload.
                            return result;
                        }
                    }
                    return result;
                }

            } else {
                return null;
            }

        }
    }

    @Override
    protected void onPostExecute(List<DataItemSource> list) {
        notifyResult(list);
    }

    protected void notifyResult(List<DataItemSource> list) {
        // A cancelled task or a null listener gets no callback.
        if ((!isCancelled()) && (this.listener != null)) {
            this.listener.onLoaded(list);
        }
    }

    /**
     * onLoaded receives null when loading failed, otherwise a list that may be empty.
     */
    public static interface Callback2 {
        public abstract void onLoaded(List<DataItemSource> result);
    }
}
