/*
 * Presents a caller's InputStream as an AudioStream with a fixed 16000 Hz rate. Every read and
 * close goes straight to that stream, so the bytes are neither checked nor converted.
 */
package speech.sdk;

import java.io.IOException;
import java.io.InputStream;

/**
 * Caller-supplied 16 kHz 16-bit PCM, as an AudioStream.
 */
public class PcmInputStream extends AudioStream {
    private final InputStream source;

    public PcmInputStream(InputStream source) {
        this.source = source;
    }

    @Override
    public int getSampleRate() {
        return 16000;
    }

    @Override
    public int read() throws IOException {
        return source.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return source.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
