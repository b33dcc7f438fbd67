/*
 * Hands out a microphone audio stream, reusing the open one and opening a new one only when none
 * exists or the last one was closed. getStream clears the cancel flag, then, holding a fair
 * reentrant lock, drops any pending task before it checks the stream. The constructor starts two
 * single-thread executors with named foreground-priority threads, and stateLock guards pendingTask
 * and audioStream across callers.
 */
package speech.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Hotword recognizer maintained by this SDK.
 */
public class ApHotwordRecognizer implements HotwordRecognizer {

    public static String wakeWord = DeviceConfig.wakeWordFor(DeviceConfig.getPackageName());
    private static String modelName = DeviceConfig.wakeWordFor(DeviceConfig.getPackageName());
    private static byte[] audioBuffer = null;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Fair mode (true) hands the lock to waiting threads in arrival order, so concurrent getStream
     * callers are served first come, first served.
     */
    private final ReentrantLock stateLock = new ReentrantLock(true);
    volatile boolean cancelRequested = false;

    ExecutorService executor;

    private CloseAwareInputStream audioStream;
    private Future<?> pendingTask;
    private AudioBuffer cache;
    ExecutorService cacheExecutor;

    public ApHotwordRecognizer() {
        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("Hotword", Process.THREAD_PRIORITY_FOREGROUND));
        cache = new AudioBuffer();
        cacheExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("HotwordCache", Process.THREAD_PRIORITY_FOREGROUND));
    }

    @Override
    public AudioStream getStream() {
        cancelRequested = false;

        stateLock.lock();
        try {
            if (pendingTask != null || cancelRequested) {
                // cancelPending takes stateLock again while this thread already holds it; this
                // works only because the lock is reentrant.
                cancelPending();
            }

            // A closed stream cannot be handed out again, so it is replaced with a new microphone
            // stream.
            if (audioStream == null || audioStream.isClosed()) {
                audioStream = createStream();
            }

            return audioStream;
        } finally {
            stateLock.unlock();
        }
    }

    private void cancelPending() {
        stateLock.lock();
        try {
            if (pendingTask != null) {
                // A task that has already finished is not cancelled, but the reference is cleared
                // either way, so the next call sees no pending task.
                if (!pendingTask.isDone()) {
                    // true interrupts the task's thread if it is running.
                    pendingTask.cancel(true);
                }
                pendingTask = null;
            }
        } finally {
            stateLock.unlock();
        }
    }

    private CloseAwareInputStream createStream() {
        return new CloseAwareInputStream(BufferedMicrophoneStream.openDefault());
    }
}
