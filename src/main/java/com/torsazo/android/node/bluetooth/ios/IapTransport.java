/*
 * Runs an iAP2 link to an iOS device through native methods on two worker threads. connect submits
 * a setup task, which gives the native layer this device's identity and then starts its main loop.
 * start marks the session ready and submits a read task. That task pulls bytes from the native
 * layer, rebuilds frames made of a 4-byte tag, a 4-byte length and the payload, and passes each
 * payload to the read listener. sendTo wraps outgoing payloads in the same frame format, and stop
 * ends both tasks and the pool.
 */
package com.torsazo.android.node.bluetooth.ios;

import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;
import android.util.Log;

import com.torsazo.android.node.Channel;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import speech.sdk.BluetoothIoThread;

public class IapTransport {
    private static final String TAG = "IapTransport";

    private ExecutorService mExecutorService;
    private IapReadTask mReadTask;
    private IapSetupTask mIapRunLoop;

    private boolean mIsSessionReady;
    private Channel.OnReadListener mOnReadListener;

    public IapTransport() {
        // Two threads let the setup task and the read task run side by side.
        mExecutorService = Executors.newFixedThreadPool(2, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "BtIosThread");
            }
        });
    }

    class IapSetupTask implements Runnable {
        private IapSetupTask() {}

        public void shutdown() {
            ShutDown();
        }

        @Override
        public void run() {
            Init();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Android reports the address as six colon-separated hex pairs. Each pair is decoded
            // to one byte, so "1F" becomes 31.
            String[] addressParts = adapter.getAddress().split(":");
            // The adapter's MAC address as six bytes, most significant byte first
            byte[] mac = new byte[6];
            for (int i = 0; i < mac.length; i++) {
                Integer integer = Integer.decode("0x" + addressParts[i]);
                mac[i] = ((byte) (integer.intValue() & 0xFF));
            }
            SetMac(mac);
            SetProtocolName("com.torsazo.ticwear".getBytes());
            SetName(adapter.getName().getBytes());
            SetManufacturer("Example Devices Ltd.".getBytes());
            SetModelNumber("V1".getBytes());
            // The serial number is the same address with its colons removed, twelve hex
            // characters.
            SetSerialNumber(adapter.getAddress().replace(":", "").getBytes());
            SetFirmwareRevision("1.0.0".getBytes());
            SetHardwareRevision("1.0.0".getBytes());
            Iap2MainStart();
        }
    }

    public void connect() throws IOException {
        // sendTo checks this flag, so writes are dropped until start runs.
        mIsSessionReady = false;
        mIapRunLoop = new IapSetupTask();
        mExecutorService.submit(mIapRunLoop);
    }

    public void start() throws IOException {
        mIsSessionReady = true;
        mReadTask = new IapReadTask();
        mExecutorService.submit(mReadTask);
    }

    /**
     * Expects connect to have run first, because it calls shutdown on the setup task. After
     * shutdownNow the pool accepts no more tasks, so this object cannot be connected again.
     */
    public void stop() {
        mIapRunLoop.shutdown();
        if (mReadTask != null) {
            mReadTask.cancel();
        }
        mExecutorService.shutdownNow();
    }

    public void sendTo(byte[] payload) {
        if (mIsSessionReady) {
            // Frame layout: the tag in bytes 0-3, the encoded length in bytes 4-7 and the payload
            // from byte 8. A 10-byte payload gives an 18-byte frame.
            byte[] rawData = new byte[payload.length + 8];

            System.arraycopy(BluetoothIoThread.FRAME_TAG, 0, rawData, 0, 4);
            System.arraycopy(BluetoothIoThread.encodeLength(payload.length), 0, rawData, 4, 4);
            System.arraycopy(payload, 0, rawData, 8, payload.length);

            IapNWrite(rawData, rawData.length);
        }
    }

    public void setOnReadStreamListener(Channel.OnReadListener onReadStreamListener) {
        this.mOnReadListener = onReadStreamListener;
    }

    public native int IapNWrite(byte[] data, int len);

    public native int IapRead(byte[] data);

    public native void Init();

    public native void SetAppTeamId(byte[] appTeamId);

    public native void SetFirmwareRevision(byte[] fir);

    public native void SetHardwareRevision(byte[] hard);

    public native void SetMac(byte[] mac);

    public native void SetManufacturer(byte[] manuf);

    public native void SetModelNumber(byte[] model);

    public native void SetName(byte[] broadname);

    public native void SetProtocolName(byte[] proto);

    public native void SetSerialNumber(byte[] sn);

    public native void ShutDown();

    public native void Iap2MainStart();

    /**
     * Reassembles frames with a three-step state machine: state 0 looks for the tag, state 1 reads
     * the length and allocates the payload, and state 2 copies payload bytes until the payload is
     * full. state, payload and payloadOffset persist across reads, so one frame may span any
     * number of IapRead calls.
     */
    class IapReadTask implements Runnable {
        private byte[] readBuffer = new byte[4096];
        /**
         * Holds unparsed bytes between reads. A read that does not fit in the free space makes put
         * throw BufferOverflowException.
         */
        private ByteBuffer packetBuffer = ByteBuffer.allocate(16 * 1024);
        private int state;
        byte[] payload = null;
        private int payloadOffset;
        /**
         * Volatile so that a cancel from another thread is seen. The loop checks the flag only
         * between reads.
         */
        private volatile boolean running = true;

        private IapReadTask() {}

        public void cancel() {
            running = false;
        }

        @Override
        public void run() {
            try {
                state = 0;
                while (running) {
                    int len = IapRead(readBuffer);
                    // A result of -1 means the native session is not up yet, so the task waits
                    // five seconds and tries again.
                    if (len == -1) {
                        Log.w(TAG, "iAP session is not ready yet");
                        SystemClock.sleep(5000);
                        continue;
                    }

                    // Unparsed bytes accumulate here; any exception ends the read loop.
                    packetBuffer.put(readBuffer, 0, len);

                    ((Buffer) packetBuffer).flip();
                    parsePackets();
                    // Keeps any partial header at the front so the next read can complete it.
                    packetBuffer.compact();
                }
            } catch (Exception e) {
                Log.e(TAG, "Read task failed", e);
            }
        }

        private void parsePackets() {
            while (packetBuffer.hasRemaining()) {
                switch (state) {
                    case 0:
                        if (packetBuffer.remaining() < 4) {
                            return;
                        }
                        byte[] tag = new byte[4];
                        packetBuffer.get(tag, 0, tag.length);
                        // A mismatch consumes all four bytes and stays in state 0, so resyncing
                        // moves forward four bytes at a time.
                        if (tag[0] == BluetoothIoThread.FRAME_TAG[0]
                                && tag[1] == BluetoothIoThread.FRAME_TAG[1]
                                && tag[2] == BluetoothIoThread.FRAME_TAG[2]
                                && tag[3] == BluetoothIoThread.FRAME_TAG[3]) {
                            state = 1;
                        }
                        break;
                    case 1:
                        if (packetBuffer.remaining() < 4) {
                            return;
                        }
                        byte[] headerByte = new byte[4];
                        packetBuffer.get(headerByte, 0, headerByte.length);
                        int packetLength = BluetoothIoThread.decodeLength(headerByte);
                        // A length over the buffer's capacity counts as invalid, so the parser
                        // resyncs on the next tag.
                        if (packetLength < 0 || packetLength > packetBuffer.capacity()) {
                            Log.w(TAG, "Invalid packet length: " + packetLength);
                            payload = null;
                            state = 0;
                            break;
                        }
                        // A zero length allocates an empty payload. State 2 delivers it only when
                        // the loop next runs with bytes in the buffer.
                        payload = new byte[packetLength];
                        payloadOffset = 0;
                        state = 2;
                        break;
                    case 2:
                        if (payload == null) {
                            throw new RuntimeException("Buf not allocated, "
                                    + "maybe incorrect packet length");
                        }
                        // Takes only what the payload still lacks. With 100 bytes needed, 60 held
                        // and 50 remaining, it copies 40 and leaves 10 for the next tag.
                        int chunk = Math.min(packetBuffer.remaining(), payload.length - payloadOffset);
                        packetBuffer.get(payload, payloadOffset, chunk);
                        payloadOffset += chunk;
                        if (payloadOffset < payload.length) {
                            return;
                        }
                        if (mOnReadListener != null) {
                            // Runs on the read thread with a new array for each frame, so the
                            // listener may keep the array.
                            mOnReadListener.onRead(payload);
                        }
                        payload = null;
                        state = 0;
                        break;
                    default:
                        throw new RuntimeException("Illegal state!!!");
                }
            }
        }
    }
 }
