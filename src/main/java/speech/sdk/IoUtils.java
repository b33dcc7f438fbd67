package speech.sdk;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

    /** Closes a stream, cursor or descriptor, if any; a failure to close is ignored. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    public static void close(Closeable closeable) {
        closeQuietly(closeable);
    }
}
