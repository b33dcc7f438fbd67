/*
 * Receives the watch's battery statistics through the message API and passes them to registered
 * listeners. The first register adds this singleton as a message listener and the last unregister
 * removes it. Each message on PATH_BATTERY_STATS is parsed as WearBatteryStats, its raw bytes are
 * written to getFile, and every listener is told of success or of an error.
 */
package speech.sdk;

import com.torsazo.companion.TorsazoClient;
import com.torsazo.wear.battery.nano.WearBatteryStatsProtos;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The watch's battery statistics. The watch answers /companion/get_battery_stats with the stats
 * file (a serialised WearBatteryStats) on the same path; the manager keeps the last one in a
 * local file and hands it, parsed, to its listeners. It listens for the answer while it has
 * listeners.
 */
public class BatteryStatsManager implements MessageApi.MessageListener {

    public static final String PATH_BATTERY_STATS = "/companion/get_battery_stats";

    public interface Listener {
        void onLoadError();

        void onLoadSuccess(WearBatteryStatsProtos.WearBatteryStats stats);
    }

    private static final BatteryStatsManager INSTANCE = new BatteryStatsManager();

    private final List<Listener> listeners = new ArrayList<>();

    public static BatteryStatsManager getInstance() {
        return INSTANCE;
    }

    public File getFile() {
        // Overwritten by each message that parses.
        return new File(AppContext.get().getFilesDir(), "wear_battery_stats");
    }

    /**
     * Copies in 8 KB chunks until read returns -1; neither stream is closed here.
     */
    public void readInto(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    public synchronized void register(Listener listener) {
        // Checked before adding, so the message listener is added only for the first listener; a
        // listener already present is not added twice.
        if (listeners.isEmpty()) {
            WearableApi.MESSAGE_API.addListener(TorsazoClient.getInstance(), this);
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregister(Listener listener) {
        // remove returns false for a listener that was never registered, so that call leaves the
        // message listener in place.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            WearableApi.MESSAGE_API.removeListener(TorsazoClient.getInstance(), this);
        }
    }

    @Override
    public void onMessageReceived(MessageEvent event) {
        if (!PATH_BATTERY_STATS.equals(event.getPath())) {
            return;
        }
        WearBatteryStatsProtos.WearBatteryStats stats = null;
        try {
            // Parsed before writing, so bytes that don't parse never replace the saved file and
            // listeners get onLoadError; if only the write fails, stats is already set and
            // listeners still get onLoadSuccess.
            stats = WearBatteryStatsProtos.WearBatteryStats.parseFrom(event.getData());
            FileOutputStream out = new FileOutputStream(getFile());
            try {
                out.write(event.getData());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger2.e("BatteryStatsManager", "Bad battery stats from the watch", e);
        }
        // Listeners are called on a copy, outside the lock, so one may register or unregister from
        // its own callback.
        for (Listener listener : snapshot()) {
            if (stats == null) {
                listener.onLoadError();
            } else {
                listener.onLoadSuccess(stats);
            }
        }
    }

    private synchronized List<Listener> snapshot() {
        return new ArrayList<>(listeners);
    }
}
