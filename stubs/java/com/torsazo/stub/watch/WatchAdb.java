package com.torsazo.stub.watch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * STAND-IN for the watch's end of ADB over Bluetooth (the device's side, not rebuilt here): it
 * takes the phone's RFCOMM connection on the relay's service and answers what it reads by sending
 * the same bytes back, so that what adb sends through the phone's relay comes back to adb.
 */
public class WatchAdb {
    /** Serves one connection, from its accept until the phone's side ends. */
    public WatchAdb(InputStream fromPhone, OutputStream toPhone) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                for (int count; (count = fromPhone.read(buffer)) >= 0; ) {
                    toPhone.write(buffer, 0, count);
                    toPhone.flush();
                }
            } catch (IOException linkGone) {
            }
        }, "StandInWatch-adb");
        thread.setDaemon(true);
        thread.start();
    }
}
