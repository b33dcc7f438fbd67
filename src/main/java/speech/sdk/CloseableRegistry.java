/*
 * Collects Closeable objects so they can be closed together. Both methods lock on the list, so
 * registration cannot interleave with closing. closeAll logs each class name and closes items in
 * registration order. It ignores an IOException so the remaining items still close, then empties
 * the list so the registry can be filled again.
 */
package speech.sdk;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CloseableRegistry {

    private List<Closeable> closeables = new ArrayList<>();

    public void register(Closeable closeable) {
        synchronized (closeables) {
            closeables.add(closeable);
        }
    }

    public void closeAll() {
        synchronized (closeables) {
            for (Closeable c : closeables) {
                try {
                    TransferLogger.debug("AdbHubService", "close : " + c.getClass().getName());
                    c.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            closeables.clear();
        }

    }
}
