package speech.sdk;

import java.io.File;
import java.io.IOException;

/**
 * A file-backed FIFO queue of byte records, Segment's QueueFile under this name.
 */
public class QueueFile extends com.segment.analytics.QueueFile {
    public QueueFile(File file) throws IOException {
        super(file);
    }
}
