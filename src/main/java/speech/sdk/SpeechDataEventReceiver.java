/*
 * Takes data events on the speech app-sync path and hands the synced app names to SpeechClient.
 * canHandleDataEvent filters by exact path. handleDataEvent reads the "key_apps" list and copies
 * each entry's "name" into an array in list order.
 */
package speech.sdk;

import android.net.Uri;

import com.torsazo.watch.DataEventTargetReceiver;
import com.torsazo.wear.util.WearPathUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class SpeechDataEventReceiver implements DataEventTargetReceiver {

    @Override
    public boolean canHandleDataEvent(Uri uri) {
        // A null URI or null path is rejected before the exact comparison with the feature-scoped
        // path.
        return uri != null && uri.getPath() != null
                && uri.getPath().equals(WearPathUtils.pathWithFeature("speech_data_sync", "/sync_apps"));
    }

    @Override
    public void handleDataEvent(DataEvent event) {
        DataItemSource dataItemSource = DataItemSource.fromDataItem(event.getDataItemContent());
        DataMap map = dataItemSource.getDataMap();
        ArrayList<DataMap> appsMap = map.getDataMapArrayList("key_apps");
        // Sized to the list, so the positions match. An entry without a name leaves null in its
        // slot.
        String[] apps = new String[appsMap.size()];
        int i = 0;
        for (DataMap dataMap : appsMap) {
            apps[i] = (String) dataMap.get("name");
            i++;
        }
        DebugLogger.debug("SpeechDataEventReceiver", "received apps: " + Arrays.toString(apps));
        SpeechClient.getInstance().setAppList(apps);
    }
}
