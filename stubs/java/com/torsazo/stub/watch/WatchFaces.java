package com.torsazo.stub.watch;

import android.content.ComponentName;

import com.torsazo.wear.util.ParcelableUtils;
import com.torsazo.wear.watchface.WatchFaceInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import speech.sdk.DataMap;

/**
 * STAND-IN for the watch's watch-face service (on the device, not rebuilt here), working on a
 * StandInWatch: it reports its faces as data items /watchface/info/<package>/<class> (with a
 * preview asset), switches
 * its current face on /watchface/change_current_watch and tells the phone on
 * /watchface/send_current_watch, applies /companion/watchface_visibility_change to its item, and
 * echoes /watchface/depth_diy_data_for_companion back on
 * /watchface/depth_diy_data_for_wearwatchface as its confirmation (unless told not to confirm).
 */
public class WatchFaces {
    private final StandInWatch watch;
    private final String pkg;
    private final String sig;
    private final List<DataMap> faces = new ArrayList<>();
    private volatile boolean confirmDiy = true;
    public volatile String current;

    public WatchFaces(StandInWatch watch, String pkg, String sig) {
        this.watch = watch;
        this.pkg = pkg;
        this.sig = sig;
        watch.serveMessages("StandInWatch-watchfaces", this::onMessage);
    }

    public void setConfirmDiy(boolean confirm) {
        confirmDiy = confirm;
    }

    /** Reports one face; component is package/class. */
    public void addFace(String component, String name, int sortPosition, String configAction) {
        DataMap map = new DataMap();
        map.putString("component", component);
        map.putString("display_name", name);
        map.putInt("sort_position", sortPosition);
        map.putInt("visibility", WatchFaceInfo.VISIBILITY_VISIBLE);
        if (configAction != null) {
            map.putString("config_action", configAction);
            map.putBoolean("configable", true);
        }
        faces.add(map);
        // its preview: a plain square of one colour
        android.graphics.Bitmap preview = android.graphics.Bitmap.createBitmap(32, 32, android.graphics.Bitmap.Config.ARGB_8888);
        preview.eraseColor(0xFF3F51B5);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        preview.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        watch.putDataItem("/watchface/info/" + component, map,
                java.util.Collections.singletonMap("preview", png.toByteArray()), pkg, sig);
    }

    private void onMessage(String path, byte[] data) {
        if ("/watchface/change_current_watch".equals(path)) {
            current = com.alibaba.fastjson.JSON.parseObject(new String(data, StandardCharsets.UTF_8))
                    .getString("message");
            watch.sendMessage("/watchface/send_current_watch", data, pkg, sig);
        } else if ("/watchface/depth_diy_data_for_companion".equals(path) && confirmDiy) {
            watch.sendMessage("/watchface/depth_diy_data_for_wearwatchface", data, pkg, sig);
        } else if ("/companion/watchface_visibility_change".equals(path)) {
            WatchFaceInfo info = ParcelableUtils.unmarshall(data, WatchFaceInfo.CREATOR);
            String component = info.mComponentName.getPackageName() + "/" + info.mComponentName.getClassName();
            for (DataMap face : faces) {
                if (ComponentName.unflattenFromString(face.getString("component")).equals(info.mComponentName)) {
                    face.putInt("visibility", info.mVisibility);
                    watch.putDataItem("/watchface/info/" + component, face, pkg, sig);
                }
            }
        }
    }
}
