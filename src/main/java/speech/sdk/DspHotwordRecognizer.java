/*
 * Waits for a hotword on a DSP audio path and hands out microphone streams on request.
 * startDetection runs a task on a single-thread executor that resets the DSP recognizer through a
 * reflected AudioSystem call, opens a stream and blocks on a read; any data that arrives while
 * still listening counts as a detection. getStream, synchronized on lock, first stops detection,
 * which turns the DSP off and cancels the task, then reuses or opens a stream. The volatile
 * listening flag links the two threads.
 */
package speech.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DspHotwordRecognizer implements HotwordRecognizer {
    private final Object lock = new Object();
    private final ExecutorService executor;
    private HotwordListener listener;
    private CloseAwareInputStream audioStream;
    private Future<?> pendingTask;
    /**
     * Written by caller threads and read on the executor thread; once it is false, a pending
     * detection neither reports nor logs its exception.
     */
    private volatile boolean listening = false;
    private Handler handler;
    private Runnable startTask;

    public DspHotwordRecognizer() {
        this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("Hotword", Process.THREAD_PRIORITY_DEFAULT));


        HandlerThread handlerThread = new HandlerThread("MotoHotwordHandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        handlerThread.quit();
        startTask = new Runnable() {
            @Override
            public void run() {
                startDetection();
            }
        };
    }

    /**
     * Passes a "key=value" string to the static setParameters of android.media.AudioSystem, found
     * by reflection, hence the null receiver; every lookup or invocation failure is only logged,
     * so callers cannot tell whether the parameter took effect.
     */
    private static void setAudioParameter(String keyValuePair) {
        try {
            Class AudioSystemClass = Class.forName("android.media.AudioSystem");
            Method setParameters = AudioSystemClass.getMethod("setParameters", String.class);
            setParameters.invoke(null, keyValuePair);
        } catch (ClassNotFoundException e) {
            Log.e("MotoHotwordDetector", "android.media.AudioSystem is not found. " + e.toString());
        } catch (NoSuchMethodException e) {
            Log.e("MotoHotwordDetector", "Method setParameters in class android.media.AudioSystem is not found. " + e.toString());
        } catch (IllegalAccessException e) {
            Log.e("MotoHotwordDetector", e.toString());
        } catch (InvocationTargetException e) {
            Log.e("MotoHotwordDetector", e.toString());
        }
    }

    private void startDetection() {
        pendingTask = executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits at most 3000 ms for the previous stream to close; if it is still open,
                    // the exception goes to the catch below and detection does not start.
                    if (audioStream != null && !audioStream.awaitClose(3000)) {
                        throw new RuntimeException("Cannot start moto hotword because previous audio input stream is not closed");
                    }

                    // Switching off before on resets the recognizer even if it was already on.
                    setAudioParameter("dsp_recognizer=off");
                    setAudioParameter("dsp_recognizer=on");
                    audioStream = createStream();
                    byte[] buf = new byte[2];
                    // Blocks until the DSP path yields data; with a two-byte buffer the result is
                    // 1, 2, or -1 at end of stream.
                    int size = audioStream.read(buf);
                    // Example: size 1 reads one more byte and becomes 2; size -1 also reads one
                    // byte and becomes 0, so end of stream never reports a hotword.
                    if (size % 2 != 0) {
                        audioStream.read();
                        size++;
                    }
                    // A stopDetection that runs during the read clears listening, so the callback
                    // is suppressed; the listener always gets id 0.
                    if (size > 0 && listening) {
                        DebugLogger.debug("MotoHotwordDetector", "hotword is detected");
                        listener.onHotwordDetected(0);
                    }

                    listening = false;
                } catch (Exception ex) {
                    // After stopDetection, exceptions such as those caused by the cancel interrupt
                    // are dropped without logging.
                    if (listening) {
                        Log.e("DspHotwordRecognizer", "caught exception while waiting on hotword", ex);
                    }
                }
            }
        });
        listening = true;
    }


    @Override
    public AudioStream getStream() {
        synchronized (lock) {
            if (listening) {
                // Detection is stopped before a stream is handed out, so the DSP is off and the
                // task cancelled first.
                stopDetection();
            }

            if (audioStream == null || audioStream.isClosed()) {
                audioStream = createStream();
            }

            return audioStream;
        }
    }

    private void stopDetection() {
        listening = false;
        // The DSP is turned off before the task is cancelled.
        setAudioParameter("dsp_recognizer=off");

        if (pendingTask != null) {
            if (!pendingTask.isDone()) {
                pendingTask.cancel(true);
            }
            pendingTask = null;
        }
    }

    private CloseAwareInputStream createStream() {
        return new CloseAwareInputStream(BufferedMicrophoneStream.openDefault());
    }
}
