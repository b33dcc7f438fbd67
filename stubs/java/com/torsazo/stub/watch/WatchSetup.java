package com.torsazo.stub.watch;

/**
 * STAND-IN for the watch's first-setup wizard (on the device, not rebuilt here), working on a
 * StandInWatch: when the phone starts the setup's sync (/setup/msg_start_sync), the watch takes
 * what the phone sends and says that the sync is done (/setup/msg_done_sync). The choices of the
 * setup pages (/setup/msg_country, ...) are kept as the watch's messages.
 */
public class WatchSetup {
    public WatchSetup(StandInWatch watch, String pkg, String sig) {
        watch.serveMessages("StandInWatch-setup", (path, data) -> {
            if ("/setup/msg_start_sync".equals(path)) {
                watch.sendMessage("/setup/msg_done_sync", new byte[0], pkg, sig);
            }
        });
    }
}
