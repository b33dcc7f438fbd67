package speech.sdk;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Wraps an audio stream and remembers whether it was closed, so a hotword detector can hand out a
 * new stream once the last reader let go of the old one, or wait for that.
 */
public class CloseAwareInputStream extends AudioStream {
    private final AudioStream source;
    private final CountDownLatch closed = new CountDownLatch(1);

    public CloseAwareInputStream(AudioStream source) {
        this.source = source;
    }

    public boolean isClosed() {
        return closed.getCount() == 0;
    }

    /**
     * Returns false if the stream is still open after timeoutMs.
     */
    public boolean awaitClose(long timeoutMs) throws InterruptedException {
        return closed.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public int getSampleRate() {
        return source.getSampleRate();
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
        try {
            source.close();
        } finally {
            closed.countDown();
        }
    }
}
