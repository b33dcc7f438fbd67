/*
 * Sends fake watch messages through MessageDispatcher and reads back what WatchFacesDataSetting
 * stored for the photo face. Meanwhile a local broadcast receiver records each update-ok action.
 * Four custom dials are confirmed in a row, then one default picture, and the stored backgrounds,
 * picture index, written file and broadcast count are checked.
 */
package com.torsazo.companion.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.torsazo.companion.WatchFacesDataSetting;
import com.torsazo.companion.bean.WatchFaceDepthDiyData;
import com.torsazo.harness.Host;
import com.torsazo.watch.MessageDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import speech.sdk.MessageEvent;
import speech.sdk.StartupHelper;
import speech.sdk.WatchFaceUtils;

/**
 * The watch's confirmation of depth DIY settings, as the phone stores it: the last three custom
 * dial pictures rotate, a default picture clears the custom one.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchFaceReceiverTest {
    private static final String PHOTO_FACE =
            "com.torsazo.ticwear.watchface/com.torsazo.ticwear.watchface.depthdiy.MyPhotoWatchface";
    private final Host host = new Host();

    /**
     * Builds a MessageEvent from the node "watch" with the given path and UTF-8 body, and hands it
     * to the dispatcher with the application. It then settles, so that main-looper work the
     * handler posted has run before the assertions.
     */
    private void fromWatch(String path, String body) {
        final byte[] data = body.getBytes(StandardCharsets.UTF_8);
        MessageDispatcher.dispatchMessage(new MessageEvent() {
            public int getRequestId() { return 0; }
            public String getPath() { return path; }
            public byte[] getData() { return data; }
            public String getSourceNodeId() { return "watch"; }
        }, host.app());
        host.settle();
    }

    /**
     * A null dialName stands for a default picture and sends no image bytes. Otherwise a blank 8x8
     * PNG goes in dialDrawable, so the phone has picture bytes to write.
     */
    private void confirm(String dialName, int defaultPicIndex) {
        WatchFaceDepthDiyData data = new WatchFaceDepthDiyData();
        data.faceName = PHOTO_FACE;
        data.defaultPicIndex = defaultPicIndex;
        data.dialName = dialName;
        if (dialName != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            data.dialDrawable = png.toByteArray();
        }
        fromWatch("/watchface/depth_diy_data_for_wearwatchface", JSON.toJSONString(data));
    }

    @Test
    public void dialPicturesRotateAndDefaultPictureClearsCustomDial() {
        final List<String> confirmations = new ArrayList<>();
        // Registered before any message is sent, so every update-ok broadcast is counted.
        LocalBroadcastManager.getInstance(host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                confirmations.add(intent.getAction());
            }
        }, new IntentFilter("action_depth_diy_update_ok"));
        StartupHelper.init(host.app());
        WatchFacesDataSetting setting = WatchFacesDataSetting.getInstance(host.app());

        // Dials are sent as full paths but stored by file name only: /x/4.jpg is kept as 4.jpg.
        confirm("/x/1.jpg", -1);
        confirm("/x/2.jpg", -1);
        confirm("/x/3.jpg", -1);
        confirm("/x/4.jpg", -1);
        // Bg1 holds the newest dial, and Bg2 and Bg3 hold the two before it. 1.jpg, the oldest of
        // the four, has dropped out of the three slots.
        assertEquals("4.jpg", setting.getDepthDiyFaceBg1(PHOTO_FACE));
        assertEquals("3.jpg", setting.getDepthDiyFaceBg2(PHOTO_FACE));
        assertEquals("2.jpg", setting.getDepthDiyFaceBg3(PHOTO_FACE));
        assertEquals("4.jpg", setting.getDepthDiyWatchFaceBg(PHOTO_FACE));
        assertEquals(-1, setting.getDepthDiyFaceDefaultPicIndex(PHOTO_FACE, 0));
        // The dial's bytes are written under the picture directory, named by the stored file name.
        assertTrue(new File(WatchFaceUtils.getPicDirectory(host.app()) + "4.jpg").exists());

        // Index 3 with no dial turns the current background into an empty string and stores 3 as
        // the default picture.
        confirm(null, 3);
        assertEquals("", setting.getDepthDiyWatchFaceBg(PHOTO_FACE));
        assertEquals(3, setting.getDepthDiyFaceDefaultPicIndex(PHOTO_FACE, 0));
        // Five broadcasts: one for each of the four dials and one for the default picture.
        assertEquals(5, confirmations.size());
    }
}
