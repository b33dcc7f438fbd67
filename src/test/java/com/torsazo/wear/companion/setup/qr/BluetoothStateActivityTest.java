/*
 * Drives the QR pairing screens through the Host harness with the camera permission granted and
 * the Bluetooth adapter off. One test starts the Bluetooth-state screen, taps its open button and
 * broadcasts the adapter turning on, then expects the scanner on top. The other opens the scanner
 * directly, expects a Bluetooth prompt, and expects Cancel to dismiss it while the scanner stays
 * on top.
 */
package com.torsazo.wear.companion.setup.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.torsazo.harness.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothStateActivityTest {
    @Test
    public void turningBluetoothOnMovesToTheScanner() {
        Host host = new Host();
        shadowOf(host.app()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.start(new Intent(host.app(), BluetoothStateActivity.class)
                .putExtra(BluetoothStateActivity.BT_STATE, BluetoothStateActivity.BLUETOOTH_DISABLE));
        assertTrue(host.find("open_bluetooth").isShown());

        host.click("open_bluetooth");
        // The adapter-on broadcast, sent after the tap, is what must carry the screen on to the
        // scanner.
        host.broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));

        assertEquals(ScanQrActivity.class, host.top().getClass());
    }

    @Test
    public void theScannersBluetoothPromptClosesOnCancel() {
        Host host = new Host();
        shadowOf(host.app()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.start(new Intent(host.app(), ScanQrActivity.class));
        assertTrue(Host.texts(host.dialog().getWindow().getDecorView())
                .contains(host.app().getString(com.torsazo.companion.R.string.bluetooth_open)));

        host.click("Cancel");

        // Cancel must leave no dialog showing and must not finish the scanner underneath.
        assertNull(host.dialog());
        assertEquals(ScanQrActivity.class, host.top().getClass());
    }
}
