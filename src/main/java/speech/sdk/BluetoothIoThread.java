/*
 * Carries length-prefixed frames over an already connected socket. A reader loop in run parses
 * incoming frames and hands each payload to the data listener. Writes and flushes are queued on a
 * single-thread executor, and the caller waits up to 30 seconds for each one. An exception in the
 * reader, or a failed write or flush, notifies the close listener. A submission that times out or
 * fails shuts the executor and closes the socket. Both streams are buffered, so written frames
 * reach the socket only after flush or once the buffer fills.
 */
package speech.sdk;

import android.bluetooth.BluetoothSocket;

import com.torsazo.android.node.Channel;
import com.torsazo.android.node.bluetooth.BtVar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class BluetoothIoThread extends Thread {
    /**
     * Four-byte marker written before every outgoing frame and searched for in the input before
     * each incoming one.
     */
    public static final byte[] FRAME_TAG = new byte[]{(byte) -5, (byte) -17, (byte) -13, (byte) -19};
    private static final String TAG_LOG = BtVar.TAG;
    private Channel.OnDisconnectedListener closeListener;
    private ExecutorService executor;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    private Channel.OnReadListener dataListener;
    private final BluetoothSocket socket;

    public BluetoothIoThread(BluetoothSocket socket, InputStream inputStream, OutputStream outputStream) {
        super("BluetoothIoThread");
        try {
            // The constructor sleeps 100 ms on the calling thread; an interrupt is only logged and
            // construction continues.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            BtLog.error(TAG_LOG, Thread.currentThread() + " interrupted");
        }
        this.inputStream = new BufferedInputStream(inputStream);
        // Frames written by WriteAction stay in this buffer until flush() runs or the buffer
        // fills.
        this.outputStream = new BufferedOutputStream(outputStream);
        // One worker thread runs writes and flushes in submission order, so the tag, length and
        // payload of one write never interleave with another's.
        this.executor = Executors.newSingleThreadExecutor();
        this.socket = socket;
    }

    // Each frame: FRAME_TAG, a 4-byte little-endian length, then the payload.
    @Override
    public void run() {
        if (DebugConfig.debugEnabled) {
            BtLog.info(TAG_LOG, "BEGIN read date thread");
        }
        byte[] buffer = null;
        int frameLength = 0;
        // Parser state: 0 searches for the tag, 1 reads the length, 2 reads the payload and then
        // returns to 0.
        int campStep = 0;
        while (true) {
            try {
                if (campStep == 0) {
                    int tagIndex = 0;
                    do {
                        int next = this.inputStream.read();
                        if (next == -1) {
                            throw new IOException("Stream ended while searching for tag");
                        }
                        // Each matching byte advances tagIndex; any other byte logs and restarts
                        // the match at the first tag byte, so stray bytes before a frame are
                        // skipped.
                        if (FRAME_TAG[tagIndex] == ((byte) (next & 255))) {
                            tagIndex++;
                        } else {
                            BtLog.error(TAG_LOG, "Not find the TAG");
                            tagIndex = 0;
                        }
                    } while (tagIndex != FRAME_TAG.length);
                    campStep = 1;
                    if (DebugConfig.debugEnabled) {
                        BtLog.debug(TAG_LOG, "Received TAG");
                    }
                } else if (campStep == 1) {
                    byte[] lengthbuffer = new byte[4];
                    // Length bytes arrive least significant first and are combined by
                    // decodeLength.
                    for (int i = 0; i < 4; i++) {
                        lengthbuffer[i] = (byte) (this.inputStream.read() & 255);
                    }
                    frameLength = decodeLength(lengthbuffer);
                    // A set top bit decodes as negative; for example, bytes 00 00 00 80 give
                    // Integer.MIN_VALUE. Such a length is rejected and ends the connection.
                    if (frameLength < 0) {
                        throw new IOException("Invalid frame length:" + frameLength);
                    }
                    campStep = 2;
                    if (DebugConfig.debugEnabled) {
                        BtLog.debug(TAG_LOG, "Received length:" + frameLength);
                    }
                } else if (campStep == 2) {
                    buffer = readPayload(frameLength);
                    if (DebugConfig.debugEnabled) {
                        BtLog.debug(TAG_LOG, "Received data, data length:" + buffer.length);
                    }
                    // Delivery runs on this reader thread, so no further input is read until the
                    // listener returns.
                    deliverData(buffer);
                    campStep = 0;
                    if (DebugConfig.debugEnabled) {
                        BtLog.debug(TAG_LOG, "Received data process done");
                    }
                }
            } catch (Exception e2) {
                BtLog.debug(TAG_LOG, "disconnected", e2);
                notifyDisconnected();
                return;
            }
        }
    }

    private byte[] readPayload(int length) throws IOException {
        // Reads in chunks of at most 8192 bytes; a length of 0 gives a zero-size chunk, skips the
        // loop and returns an empty array.
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream payload = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            // read may return fewer bytes than requested, so the loop repeats until remaining is
            // 0. For length 20000 with full reads it asks for 8192, 8192, then 3616.
            int count = this.inputStream.read(chunk, 0, Math.min(remaining, chunk.length));
            if (count == -1) {
                throw new IOException("Stream ended while reading frame");
            }
            payload.write(chunk, 0, count);
            remaining -= count;
        }
        return payload.toByteArray();
    }

    private void notifyDisconnected() {
        if (this.closeListener != null) {
            this.closeListener.onDisconnected();
        }
    }

    private void deliverData(byte[] output) {
        if (this.dataListener != null) {
            this.dataListener.onRead(output);
        }
    }

    public void setDataListener(Channel.OnReadListener dataListener) {
        this.dataListener = dataListener;
    }

    public void setCloseListener(Channel.OnDisconnectedListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * Queues one frame and waits for it. true means the action ran within 30 s, not that bytes
     * were sent, because WriteAction handles its own IOException.
     */
    public boolean write(byte[] data) {
        return submitAction(new WriteAction(data));
    }

    private boolean submitAction(Runnable action) {
        try {
            if (!this.executor.isShutdown()) {
                // The caller blocks until the action finishes, for at most 30 s; a timeout, an
                // interrupt or an exception from the action lands in the catch below.
                this.executor.submit(action).get(30, TimeUnit.SECONDS);
                return true;
            } else if (DebugConfig.debugEnabled) {
                BtLog.debug(TAG_LOG, "executor already shutdown, skip action");
                return false;
            } else {
                return false;
            }
        } catch (Exception e) {
            BtLog.debug(TAG_LOG, "do output action timeout.", e);
            // Any such failure stops the executor and closes the socket. Later writes then return
            // false, and the reader's next read fails and reports the disconnect.
            shutdown();
            return false;
        }
    }

    public boolean flush() {
        return submitAction(new FlushAction());
    }

    class WriteAction implements Runnable {
        private final byte[] payload;

        public WriteAction(byte[] payload) {
            this.payload = payload;
        }

        @Override
        public void run() {
            if (BluetoothIoThread.this.outputStream != null) {
                try {
                    BluetoothIoThread.this.outputStream.write(BluetoothIoThread.FRAME_TAG);
                    if (DebugConfig.debugEnabled) {
                        BtLog.debug(BluetoothIoThread.TAG_LOG, "Sended TAG");
                    }
                    // The length goes out as four little-endian bytes so that decodeLength on the
                    // other side reads it back.
                    BluetoothIoThread.this.outputStream.write(BluetoothIoThread.encodeLength(this.payload.length));
                    if (DebugConfig.debugEnabled) {
                        BtLog.debug(BluetoothIoThread.TAG_LOG, "Sended length:" + this.payload.length);
                    }
                    BluetoothIoThread.this.outputStream.write(this.payload);
                    if (DebugConfig.debugEnabled) {
                        BtLog.debug(BluetoothIoThread.TAG_LOG, "Sended data");
                    }
                } catch (IOException e) {
                    BtLog.debug(BluetoothIoThread.TAG_LOG, "Fail to write bytes to output stream of bluetoothiothread", e);
                    // This notice comes from the executor thread, so the close listener can be
                    // called both here and from the reader thread.
                    BluetoothIoThread.this.notifyDisconnected();
                }
            }
        }
    }

    class FlushAction implements Runnable {
        private FlushAction() {
        }

        @Override
        public void run() {
            if (BluetoothIoThread.this.outputStream != null) {
                try {
                    if (DebugConfig.debugEnabled) {
                        BtLog.debug(BluetoothIoThread.TAG_LOG, "Flush data");
                    }
                    BluetoothIoThread.this.outputStream.flush();
                } catch (Exception e) {
                    BtLog.debug(BluetoothIoThread.TAG_LOG, "Fail to flush bytes to output stream of bluetoothiothread", e);
                    BluetoothIoThread.this.notifyDisconnected();
                }
            }
        }
    }

    public static int decodeLength(byte[] buffer) {
        if (buffer.length == 4) {
            // Each byte is masked to 0..255 before shifting to avoid sign extension; bytes 10 27
            // 00 00 give 0x2710 = 10000.
            return ((((buffer[0] & 255) | ((buffer[1] & 255) << 8)) | ((buffer[2] & 255) << 16)) | ((buffer[3] & 255) << 24)) & -1;
        }
        // Any other array size returns -1, which run treats as an invalid length.
        return -1;
    }

    public static byte[] encodeLength(int length) {
        byte[] buffer = new byte[4];
        // Inverse of decodeLength: 10000 becomes 10 27 00 00.
        buffer[0] = (byte) (length & 255);
        buffer[1] = (byte) ((length >> 8) & 255);
        buffer[2] = (byte) ((length >> 16) & 255);
        buffer[3] = (byte) ((length >> 24) & 255);
        return buffer;
    }

    public void shutdown() {
        if (DebugConfig.debugEnabled) {
            BtLog.debug(TAG_LOG, "cancel IO socket");
        }
        try {
            // shutdownNow interrupts a running action and makes submitAction refuse new ones;
            // closing the socket is what ends the reader thread.
            this.executor.shutdownNow();
            this.socket.close();
        } catch (IOException e) {
            BtLog.debug(TAG_LOG, "close() of connect socket failed", e);
        }
    }
}
