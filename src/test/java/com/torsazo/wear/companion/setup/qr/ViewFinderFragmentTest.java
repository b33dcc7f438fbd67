package com.torsazo.wear.companion.setup.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.torsazo.harness.CameraLink;
import com.torsazo.harness.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The scanner's rules for what a QR code holds: a code that is no pairing URI is passed over, a
 * watch on another version type gets the download offer, and a watch of the overseas region gets
 * the other edition's offer; in each case the phone pairs with nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewFinderFragmentTest {
    private static final String PAIR = "http://qr.example/pair?deviceName=Ticwatch%20E"
            + "&deviceAddress=00:11:22:33:44:55&versionNumber=13002";

    @Test
    public void rejectsCodesItCannotPairWith() {
        Host host = new Host();
        shadowOf(host.app()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host.start(new Intent(host.app(), ScanQrActivity.class));

        CameraLink.show(host.top(), "just some text");
        host.settle();
        assertNull(host.dialog());

        CameraLink.show(host.top(), PAIR + "&versionName=2.0-beta");
        host.settle();
        assertTrue(Host.texts(host.dialog().getWindow().getDecorView()).toString(),
                Host.texts(host.dialog().getWindow().getDecorView()).toString()
                        .contains("the release version and the watch runs the beta version"));
        host.click("Cancel");

        CameraLink.show(host.top(), PAIR + "&versionName=2.0&region=global");
        host.settle();
        assertTrue(Host.texts(host.dialog().getWindow().getDecorView())
                .contains(host.app().getString(com.torsazo.companion.R.string.tips_pair_failed_oversea_msg)));
        host.click("Cancel");
        assertEquals(ScanQrActivity.class, host.top().getClass());
    }
}
