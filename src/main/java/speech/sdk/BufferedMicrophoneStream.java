/*
 * Shares one recorder-backed stream across the process. open creates the singleton on first use,
 * builds a RecordStream and a 300-chunk QueueInputStream, and starts a background task on a
 * single-thread executor. That task reads 320-byte chunks from the recorder under the lock,
 * reports each chunk's level outside the lock, and queues a copy. The read methods only take from
 * that queue. close stops the task, closes both streams and signals any open call waiting for the
 * recorder to be freed. A second open during an active session waits up to three seconds for that
 * close before failing.
 */
package speech.sdk;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class BufferedMicrophoneStream extends AudioStream {

    private static BufferedMicrophoneStream instance = null;

    private RecordStream recordStream;

    /**
     * PCM data read from the recorder, queued for readers
     */
    private QueueInputStream pcmStream;

    /**
     * Mutex for producer/consumer queues and current stack
     */
    private final ReentrantLock lock = new ReentrantLock(true); // fair lock

    /**
     * Signalled when the stream is closed
     */
    private final Condition dataAvailable = lock.newCondition();

    private LevelListener listener = null;

    /**
     * Stays -1 until the first open sets it.
     */
    private int sampleRate = -1;

    /**
     * Written under the lock by close and startReader, but read by the reader loop before it takes
     * the lock.
     */
    private volatile boolean stopped = false;

    private Future<?> readerTask = null;

    private ExecutorService executor;

    /**
     * Reads from the recorder into an internal queue on a background thread
     */
    private BufferedMicrophoneStream() {
        // The same executor serves every open/close cycle of the singleton, so a new reader task
        // runs only after the previous one has exited.
        this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(
                "BufferedMicphone",
                -2));
    }

    synchronized public static BufferedMicrophoneStream open(LevelListener callback) {
        return open(16000, 256000, callback);
    }

    synchronized public static BufferedMicrophoneStream openDefault() {
        // Uses the same buffer as open(callback): 16 * 4000 * 4 = 256000 bytes.
        return open(16000, 16 * 4000 * 4, null);
    }

    synchronized public static BufferedMicrophoneStream open(int sampleRate, final int bufferSize,
            LevelListener listener) {
        DebugLogger.info("[SpeechSDK]BufferedMicphoneInputStream", "Create");
        if (instance == null) {
            instance = new BufferedMicrophoneStream();
        }

        instance.lock.lock();
        try {
            if (instance.recordStream != null) {
                // wait up to 3 seconds for the previous stream to be closed
                long startWait = System.currentTimeMillis();
                try {
                    // await releases the lock so that close can run and signal. It can also return
                    // on timeout, which is why recordStream is checked again below.
                    instance.dataAvailable.await(3 * 1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // it's OK, fall through
                }
                DebugLogger.debug("[SpeechSDK]BufferedMicphoneInputStream", "Waiting for "
                        + (System.currentTimeMillis() - startWait) + " ms");
            }

            if (instance.recordStream != null) {
                throw new RuntimeException("previous input stream is not closed");
            }

            instance.recordStream =
                    new RecordStream(sampleRate, bufferSize);

            // A fresh queue per session keeps old chunks away from new readers. 300 chunks of 320
            // bytes hold 96000 bytes, 3 s at 16 kHz 16-bit; when full, enqueue's offer fails and
            // the chunk is dropped rather than blocking the reader task.
            instance.pcmStream = new QueueInputStream(300);

            instance.sampleRate = sampleRate;
            instance.listener = listener;

            // The task is submitted while the lock is held, so its first lock attempt waits until
            // open returns.
            instance.readerTask = instance.startReader();
            return instance;
        } finally {
            instance.lock.unlock();
        }
    }

    @Override
    public void close() {
        DebugLogger.info("[SpeechSDK]BufferedMicphoneInputStream", "Close");
        lock.lock();
        try {
            // Set before cancelling so the reader loop exits at its next check, even if the
            // interrupt is not seen.
            stopped = true;
            if (readerTask != null) {
                if (!readerTask.isDone()) {
                    readerTask.cancel(true);
                }
                readerTask = null;
            }
            // Closing the queue makes pending and later reads return -1 instead of waiting for
            // data.
            pcmStream.close();
            if (recordStream != null) {
                recordStream.close();
                recordStream = null;
            }
            // Wakes an open call that is waiting for this session to end.
            dataAvailable.signalAll();
            listener = null;
        } finally {
            lock.unlock();
        }
    }

    private Future<?> startReader() {
        stopped = false; // possibly reopening the stream
        final Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // At other sample rates a chunk lasts longer or shorter, for example 20 ms at
                    // 8000 Hz.
                    byte[] bytes = new byte[320]; // 320 bytes = 10ms at 16 kHz, 16 bit

                    while (!stopped) {
                        lock.lock();
                        try {
                            if (stopped) {
                                // stream closed while waiting for lock
                                return;
                            }
                            // we need to read enough data to fill the bytes array
                            for (int totalRead = 0, read; totalRead < bytes.length; totalRead +=
                                    read) {
                                // The recorder can return fewer bytes than asked, so the loop
                                // repeats until all 320 are filled.
                                read = recordStream.read(
                                        bytes, totalRead, bytes.length - totalRead);
                                if (read < 0) {
                                    // End of recorder data ends the reader through the IOException
                                    // handler below.
                                    throw new IOException("mInputStream read EOF");
                                }
                            }

                        } finally {
                            lock.unlock();
                        }

                        // A local copy is taken because close can null the listener between the
                        // null check and the call.
                        LevelListener currentListener = listener;
                        if (currentListener != null) {
                            float rms = AudioUtils.computeRms(bytes, 0, bytes.length);
                            float db = AudioUtils.toDecibelAboveNoise(rms);
                            currentListener.onLevel(db);
                        }

                        // enqueue copies the buffer, so it can be reused
                        pcmStream.enqueue(bytes);
                    }
                } catch (IOException e) {
                    // exiting reading thread, close PCM stream to free upstream reading threads
                    pcmStream.close();
                    // Recorder end of file and any other recorder IOException both end the task
                    // here.
                    DebugLogger.errorWithThrowable("[SpeechSDK]BufferedMicphoneInputStream",
                            "IOException ", e);
                }
            }
        });

        return future;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // Every read goes to the queue, so callers get chunk data in recording order at their own
        // pace.
        return pcmStream.read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        return pcmStream.read(buffer, offset, count);
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public int read() throws IOException {
        // QueueInputStream rejects single-byte reads with UnsupportedOperationException.
        return pcmStream.read();
    }
}
