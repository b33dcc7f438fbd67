/*
 * Turns a bounded queue of byte arrays into an InputStream. Producers enqueue chunks, and read
 * takes them in order, keeping the unread tail of a split chunk as leftover for the next call.
 * Each read waits at most 10 ms for the next chunk, so it can return fewer bytes than asked, even
 * 0, instead of blocking. After close, a read returns -1 once it needs the queue. When built with
 * a listener, each read that returns data reports the level of that data.
 */
package speech.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class QueueInputStream extends InputStream {

    private BlockingQueue<byte[]> queue = null;
    private byte[] leftover = null;
    private boolean closed = false;
    private LevelListener callback = null;

    public QueueInputStream(int capacity) {
        queue = new LinkedBlockingQueue<byte[]>(capacity);
        closed = false;
    }

    public QueueInputStream(BlockingQueue<byte[]> queue, LevelListener soundLevelListener) {
        this.queue = queue;
        if (this.queue == null) {
            throw new RuntimeException("BlockingQueue is null");
        }
        this.callback = soundLevelListener;
    }

    /**
     * @return the number of bytes enqueued, or -1 if failed.
     */
    public int enqueue(byte[] buffer) {
        // The copy lets the caller reuse its buffer right after the call.
        byte[] b = Arrays.copyOf(buffer, buffer.length);
        // offer does not wait; on a full queue the chunk is dropped and -1 is returned.
        boolean boolSuccess = queue.offer(b);
        if (boolSuccess) {
            return b.length;
        } else {
            return -1;
        }
    }

    @Override
    public int read() {
        throw new UnsupportedOperationException("Single-byte read not supported");
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int byteCount) throws IOException {
        int result = readFromQueue(buffer, offset, byteCount);
        // The level is computed only over the bytes actually returned.
        if (callback != null && result > 0) {
            float rms = AudioUtils.computeRms(buffer, offset, result);
            float db = AudioUtils.toDecibelAboveNoise(rms);
            callback.onLevel(db);
        }
        return result;
    }

    private int readFromQueue(byte[] buffer, int offset, int byteCount) throws IOException {
        // Example: a 500-byte leftover and a 320-byte request copy 320 bytes and keep the
        // remaining 180 as the new leftover.
        if (leftover != null && leftover.length >= byteCount) {
            System.arraycopy(leftover, 0, buffer, offset, byteCount);
            byte[] leftover2 = new byte[leftover.length - byteCount];
            System.arraycopy(leftover, byteCount, leftover2, 0, leftover2.length);
            leftover = leftover2;
            return byteCount;
        }

        int totalByteRead = 0;
        // Example: a 180-byte leftover and a 320-byte request copy 180 bytes, then poll the queue
        // for the remaining 140.
        if (leftover != null && leftover.length < byteCount) {
            System.arraycopy(leftover, 0, buffer, offset, leftover.length);
            totalByteRead += leftover.length;
            leftover = null;
        }

        byte[] next = null;
        while (totalByteRead < byteCount) {
            // Checked before each poll, so after close a read stops after at most one more 10 ms
            // wait.
            if (closed) {
                return -1;
            }

            try {
                // Wake up every 10ms to check if the stream is closed
                next = queue.poll(10, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                DebugLogger.errorWithThrowable("BlockingQueue", "interrupted while polling", e);
                next = null;
            }
            if (next == null) {
                // A timeout returns the bytes gathered so far, or 0; a 0 result means no data yet,
                // not end of stream.
                return totalByteRead > 0 ? totalByteRead : 0;
            }
            // Example: with 180 bytes gathered and a 320-byte chunk arriving for a 320-byte
            // request, 140 bytes go to the buffer and the last 180 become the leftover.
            if (next.length + totalByteRead > byteCount) {
                leftover = new byte[next.length + totalByteRead - byteCount];
                // copy the last leftover bytes
                System.arraycopy(next, next.length - leftover.length, leftover, 0, leftover.length);
                // copy to buffer
                System.arraycopy(next, 0, buffer, offset + totalByteRead, next.length
                        - leftover.length);
                return byteCount;
            } else {
                // copy to buffer
                System.arraycopy(next, 0, buffer, offset + totalByteRead, next.length);
            }
            totalByteRead += next.length;
        }
        return totalByteRead;
    }

    @Override
    public void close() {
        closed = true;
    }
}
