/*
 * Static lookup of watch face styles by component-name string, filled with two entries when the
 * class loads. getWatchface reads the shared map directly.
 */
package speech.sdk;

import java.util.HashMap;

public class WatchfaceRegistry {

    /**
     * Public and mutable, so entries added elsewhere are also visible to getWatchface.
     */
    public static HashMap<String, WatchFaceStyle> watchfaces = new HashMap<>();
    public static String defaultKey = "watchface_depth_diy";
    static {
        MoshaWatchFaceStyle moshaStyle = new MoshaWatchFaceStyle("com.torsazo.ticwear.watchface/com.torsazo.ticwear.watchface.depthdiy.TicMoShaWatchface");
        WatchFaceStyles photoStyle = new WatchFaceStyles("com.torsazo.ticwear.watchface/com.torsazo.ticwear.watchface.depthdiy.MyPhotoWatchface");
        watchfaces.put("com.torsazo.ticwear.watchface/com.torsazo.ticwear.watchface.depthdiy.TicMoShaWatchface", moshaStyle);
        watchfaces.put("com.torsazo.ticwear.watchface/com.torsazo.ticwear.watchface.depthdiy.MyPhotoWatchface", photoStyle);
    }

    /**
     * Returns null for any key not in the map.
     */
    public static WatchFaceStyle getWatchface(String key) {
        return watchfaces.get(key);
    }
}
