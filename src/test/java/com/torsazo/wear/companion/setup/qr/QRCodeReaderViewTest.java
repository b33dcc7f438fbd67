/*
 * Tests QRCodeReaderView on its own inside a bare Activity. viewfinder wires a listener that turns
 * each callback into a string in heard. CameraLink.show then feeds the view a frame drawn from a
 * text, and an empty text gives a frame with no code. The tests check the order and the content of
 * what the listener heard.
 */
package com.torsazo.wear.companion.setup.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;

import com.torsazo.companion.R;
import com.torsazo.harness.CameraLink;
import com.torsazo.wear.companion.setup.qr.view.QRCodeReaderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The viewfinder's reading of camera frames: a code's text, no code, and scanning switched off. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeReaderViewTest {
    /** A pairing text whose code, with ZXing's own mask pattern, holds a finder pattern's look. */
    private static final String PAIRING_URI = "http://qr.example/pair?deviceName=Ticwatch%20Pro%205&"
            + "deviceAddress=00:11:22:33:44:99&versionName=2.0&versionNumber=13002";

    /**
     * Holds one entry per listener callback, in the order the view made them; JUnit makes a new
     * test instance for each test, so every test starts with an empty list.
     */
    private final List<String> heard = new ArrayList<>();

    private Activity viewfinder() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QRCodeReaderView view = new QRCodeReaderView(activity);
        // The id lets readsNothingWhileScanningIsOff find the view again through the activity.
        view.setId(R.id.qrdecoderview);
        view.setOnQRCodeReadListener(new QRCodeReaderView.OnQRCodeReadListener() {
            @Override
            public void onQRCodeRead(String text, byte[] data, Camera.Parameters parameters) {
                // Text, frame byte count and preview width are joined into one string, so a single
                // assert checks all three arguments.
                heard.add(text + " " + data.length + " " + parameters.getPreviewSize().width);
            }

            @Override
            public void cameraNotFound() {
                heard.add("no camera");
            }

            @Override
            public void QRCodeNotFoundOnCamImage() {
                heard.add("no code");
            }
        });
        activity.setContentView(view);
        return activity;
    }

    @Test
    public void readsTheCodeInAFrameAndSaysWhenThereIsNone() {
        Activity activity = viewfinder();
        CameraLink.show(activity, PAIRING_URI);
        // An empty text gives a frame without a code, which must produce the second entry, no
        // code.
        CameraLink.show(activity, "");
        // A 640x480 YUV 4:2:0 preview frame has 12 bits per pixel: 307200 luma bytes plus 153600
        // chroma bytes gives 460800.
        assertEquals(PAIRING_URI + " " + (640 * 480 * 3 / 2) + " 640", heard.get(0));
        assertEquals("no code", heard.get(1));
    }

    @Test
    public void readsNothingWhileScanningIsOff() {
        Activity activity = viewfinder();
        ((QRCodeReaderView) activity.findViewById(R.id.qrdecoderview)).setCanScan(false);
        CameraLink.show(activity, PAIRING_URI);
        assertTrue(heard.isEmpty());
    }
}
