/*
 * Moves one chunk of data from an input stream to an output stream per call to transferOnce,
 * logging each step. The buffer is supplied by the caller and reused on every call. The chunk is
 * flushed right away, and the end of the input is reported as an IOException, so a caller can loop
 * until it catches one.
 */
package speech.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * From input to output.
 */
public class StreamPump {
    private final byte[] buffer;
    private final InputStream input;
    private final OutputStream output;
    private final String tag;

    public StreamPump(String tag, byte[] buffer, InputStream input, OutputStream output) {
        this.tag = tag;
        this.buffer = buffer;
        this.input = input;
        this.output = output;
    }

    /**
     * Blocks in read until data, end of stream or an error arrives; a read of 0 bytes writes
     * nothing.
     */
    public void transferOnce() throws IOException {
        TransferLogger.debug(tag, "read bytes start.");
        final int count = input.read(buffer);
        TransferLogger.debug(tag, "read bytes finished, count = " + count + ".");
        // read returns -1 at end of stream; turning that into an exception ends the caller's loop.
        if (count < 0) {
            throw new IOException("stream closed, index = " + count + ".");
        }
        TransferLogger.debug(tag, "before writing.");
        output.write(buffer, 0, count);
        output.flush();
        TransferLogger.debug(tag, "after writing.");
    }
}
