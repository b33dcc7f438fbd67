/*
 * Drives WatchDepthDiyActivity through the Host, with TransmitionClient's connection flag set by
 * hand before the editor opens. With the flag off, apply leads to a dialog and on to the status
 * screen. With the flag on, the test picks a default picture and applies. It then feeds the
 * watch's echo in through MessageDispatcher and applies once more with no echo, to reach the
 * failure toast.
 */
package com.torsazo.companion.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;

import com.alibaba.fastjson.JSON;
import com.torsazo.companion.R;
import com.torsazo.companion.bean.WatchFaceDepthDiyData;
import com.torsazo.harness.Host;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.watch.apps.watchface.depthdiy.WatchDepthDiyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import speech.sdk.MessageEvent;
import speech.sdk.StartupHelper;

/**
 * The depth DIY editor's apply: refused with a dialog while the watch is away, ended by the
 * watch's confirmation, or by the timeout when none comes.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchDepthDiyTest {
    private static final String PHOTO =
            "com.torsazo.ticwear.watchface/com.torsazo.ticwear.watchface.depthdiy.MyPhotoWatchface";
    private final Host host = new Host();

    /**
     * Both tests open the editor the same way. StartupHelper is initialised with the application
     * first, and the extras carry the face name and title that the gallery sends.
     */
    private void openEditor() {
        StartupHelper.init(host.app());
        host.start(new Intent(host.app(), WatchDepthDiyActivity.class)
                .putExtra("package_name", PHOTO).putExtra("title_name", "My photo"));
    }

    @Test
    public void applyWhileDisconnectedOffersTheConnectionStatus() {
        TransmitionClient.getInstance().setIsConnected(false);
        openEditor();
        host.menu("apply");
        // The dialog's texts are read from its own decor view, because screenTexts reads only the
        // top activity's window.
        assertTrue(Host.texts(host.dialog().getWindow().getDecorView()).contains("Watch disconnected"));
        host.click("Check connection");
        assertEquals("com.torsazo.companion.StatusActivity", host.top().getClass().getName());
        assertTrue(host.screenTexts().contains("Disconnected"));
    }

    @Test
    public void watchConfirmationEndsTheWaitAndItsAbsenceTimesOut() {
        TransmitionClient.getInstance().setIsConnected(true);
        openEditor();
        GridView pics = (GridView) host.top().findViewById(R.id.default_pic);
        // Selects the default picture at position 2, the same index that the echo below carries
        // back.
        pics.performItemClick(pics.getChildAt(2), 2, 2);
        host.menu("apply");
        WatchFaceDepthDiyData echo = new WatchFaceDepthDiyData();
        echo.faceName = PHOTO;
        echo.defaultPicIndex = 2;
        final byte[] data = JSON.toJSONString(echo).getBytes(StandardCharsets.UTF_8);
        // Stands for the watch's answer: a MessageEvent on the depth DIY path whose body is the
        // JSON of the face name and picture index.
        MessageDispatcher.dispatchMessage(new MessageEvent() {
            public int getRequestId() { return 0; }
            public String getPath() { return "/watchface/depth_diy_data_for_wearwatchface"; }
            public byte[] getData() { return data; }
            public String getSourceNodeId() { return "watch"; }
        }, host.app());
        host.settle();
        assertEquals("Watch face updated", host.newToast());
        // No toast follows within 6000 ms of looper time, so the confirmation left no timeout to
        // fire.
        host.idle(6000);
        assertNull(host.newToast());

        host.menu("apply");
        // With no echo, 5000 ms of looper time brings the failure toast.
        host.idle(5000);
        assertEquals("Watch face update failed", host.newToast());
        // The flag is turned off again because getInstance hands out one shared client, and later
        // tests would otherwise see it connected.
        TransmitionClient.getInstance().setIsConnected(false);
    }
}
