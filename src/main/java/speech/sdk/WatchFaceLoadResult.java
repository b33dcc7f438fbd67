package speech.sdk;

import android.content.ComponentName;

import com.torsazo.wear.watchface.WatchFaceInfo;

import java.util.List;

/**
 * The faces the watch reports, and the components it lists as changed by hiding (null when it
 * lists none).
 */
public class WatchFaceLoadResult {
    public List<WatchFaceInfo> watchFaces;
    public List<ComponentName> componentNames;
}
