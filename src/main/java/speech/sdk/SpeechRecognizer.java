/*
 * Runs speech recognition on a separate recognition thread, with every start, stop and cancel
 * request queued on one single-threaded executor so that requests take effect in call order.
 * Starting picks an engine and an audio input from the params, optionally wraps the input in voice
 * activity detection, and launches a RecognitionThread. Stop and cancel then join that thread. A
 * TaskCallbackHandler created for each task relays engine and VAD events to the caller's listener
 * and may itself ask this object to stop or cancel. A nested hotword callback notifies a listener
 * or sends a broadcast.
 */
package speech.sdk;

import android.content.Intent;
import android.util.Log;

import com.torsazo.speech.RecognizerParams;
import com.torsazo.speech.SpeechService;
import com.torsazo.speech.online.recognizer.OnlineRecognizerFactory;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class makes recognition task execute in a background thread and auto stop if needed.
 */
public class SpeechRecognizer {
    /**
     * Guards the check-and-clear of completionListener in the hotword callback, so two detections
     * cannot both notify the same one-shot listener.
     */
    private final Object lock = new Object();
    // Thread priority -2 is the foreground priority.
    private ExecutorService executor
            = Executors.newSingleThreadExecutor(new NamedThreadFactory("Recognizer", -2));
    /**
     * Handler of the latest task. It is replaced on each start and is read by cancelRecognition on
     * the caller's thread to silence events at once.
     */
    private TaskCallbackHandler callback;
    /**
     * Thread of the latest task, kept after it ends so that a new start can check that it has
     * finished.
     */
    private RecognitionThread recognitionTask;
    /**
     * True from a successful thread start until stop or cancel has joined that thread; after
     * construction it changes only on the executor thread.
     */
    private volatile boolean running;
    /**
     * Set on the caller's thread before a request is queued, so a start still waiting in the queue
     * sees a later stop or cancel and does not launch.
     */
    private volatile boolean stoppedByUser;
    /**
     * Package-visible so that AudioSourceInitializer can set it from the hotword detector's
     * stream.
     */
    AudioStream audioSource;
    HotwordRecognizer hotwordDetector;
    private HotwordCallback hotwordCallback;
    private CompletionListener hotwordListener;
    /**
     * One-shot: the hotword callback clears it right after notifying it.
     */
    private volatile SleepCompletionListener completionListener;

    public SpeechRecognizer() {
        callback = null;
        recognitionTask = null;
        running = false;
        stoppedByUser = false;

        // The detector lives as long as the recognizer; tasks with Hotword input read their audio
        // from its stream.
        hotwordDetector = HotwordRecognizerFactory.create("HOTWORD_AP");

        hotwordCallback = new HotwordCallback();
    }

    public void setHotwordListener(final CompletionListener completeListener) {
        // The assignment runs on the executor, so it takes effect only after any requests already
        // queued.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Strings.checkNotNull(completeListener, "HotwordListener must be not null.");
                hotwordListener = completeListener;
            }
        });
    }


    /**
     * Delivers a detection in three steps: the hotword listener is called if set, a broadcast is
     * sent only when neither listener is set, and a pending completion listener is called and
     * cleared. Example: with only completionListener set, no broadcast goes out and that listener
     * runs once; the next detection then falls back to the broadcast.
     */
    class HotwordCallback implements HotwordListener {
        @Override
        public void onHotwordDetected(int index) {
            DebugLogger.debug(TAG, "Hotword Detected!");

            if (hotwordListener != null) {
                hotwordListener.onComplete();
                DebugLogger.debug(TAG, "Hotword Use Listener");
            }

            synchronized (lock) {
                if (hotwordListener == null && completionListener == null) {
                    Intent hotwordIntent = new Intent("com.torsazo.broadcast.hotword");
                    SpeechService.getAppContext().sendBroadcast(hotwordIntent);
                    DebugLogger.debug(TAG, "Hotword Use Broadcast");
                }

                if (completionListener != null) {
                    completionListener.onCompleted();
                    completionListener = null;
                }
            }
        }
    }

    /**
     * Cancel current recognition task.
     * This method itself is asynchronous, no wait for current task finish.
     */
    public void cancelRecognition() {
        stoppedByUser = true;
        // Marks the current handler canceled immediately on this thread, so engine events that
        // arrive before the queued cancel runs are dropped.
        if (callback != null) {
            callback.cancel();
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                DebugLogger.info(TAG, "cancelRecognitionTask");
                cancelRecognitionTask();
            }
        });
    }

    /**
     * Stops current recognition task.
     * This method itself is asynchronous, no wait for current task finish.
     */
    public void stopRecognition() {
        stoppedByUser = true;
        // The handler is not canceled here, so events produced while the thread winds down still
        // reach the listener.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                DebugLogger.info(TAG, "stopRecognitionTask");
                stopRecognitionTask();
            }
        });
    }

    /**
     * Starts a new recognition task.
     */
    public void startRecognition(final RecognizerParams params) {
        // Cleared before queuing. A stop or cancel queued earlier still runs first, and one called
        // after this but before the task runs turns the start into a no-op.
        stoppedByUser = false;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                DebugLogger.info(TAG, "startRecognitionTask "
                        + params.taskType + " " + params.recognizerType);
                // A task that cannot start (no engine, or the last thread still running) is told
                // to the listener as a system error (0), as the future would drop the exception.
                try {
                    startRecognitionTask(params);
                } catch (RuntimeException e) {
                    params.listener.onError(0);
                }
            }
        });
    }

    private void cancelRecognitionTask() {
        // Acts only on a running task. Cancel followed by join blocks the executor thread, and
        // with it every later request, until the recognition thread ends.
        if (running) {
            long startMs = System.currentTimeMillis();
            recognitionTask.cancel();
            try {
                recognitionTask.join();
            } catch (InterruptedException e) {
                DebugLogger.debug(TAG, e.toString());
            }
            // Cleared even when the join was interrupted, so a later start is then guarded only by
            // the isFinished check.
            running = false;
            long stopMs = System.currentTimeMillis();
            DebugLogger.debug(TAG, "cancelRecognitionTask() costs " + (stopMs - startMs) + " ms");
        }
    }

    private void stopRecognitionTask() {
        if (running) {
            long startMs = System.currentTimeMillis();
            recognitionTask.stopListening();
            try {
                recognitionTask.join();
            } catch (InterruptedException e) {
                DebugLogger.debug(TAG, e.toString());
            }
            // If the thread still reports unfinished after join, the request throws inside the
            // executor task and running stays true, so later starts return early at the running
            // check.
            if (!recognitionTask.isFinished()) {
                throw new RuntimeException("[SpeechSDK]Recognizer " +
                        "recognition task is still running.");
            }
            running = false;
            long stopMs = System.currentTimeMillis();
            DebugLogger.debug(TAG, "stopRecognitionTask() costs " + (stopMs - startMs) + " ms");
        }
    }

    private boolean startRecognitionTask(RecognizerParams params) {
        // Guard order: a pending user stop wins, then an active task, and only after those is a
        // leftover unfinished thread treated as an error.
        if (stoppedByUser) {
            Log.d(TAG, "recognition task is already stoped by user");
            return true;
        }

        if (running) {
            Log.d(TAG, "recognition task is already started");
            return true;
        }

        if (recognitionTask != null && !recognitionTask.isFinished()) {
            throw new RuntimeException("[SpeechSDK]Recognizer " +
                    "Previous recognition task is still running.");
        }

        // A fresh handler per task, so canceling one task's handler never mutes the next task.
        callback = new TaskCallbackHandler(params.listener, this);
        // Stored in params before any engine is built from them, so every engine created below
        // gets the handler through params.
        params.recognizer = callback;

        InputStream inputStream = null;
        RecognitionEngine recognitionEngine = null;
        boolean enableVad = false;
        // Engine and VAD choice by task type: ONLINE uses VAD except for VOICE_INPUT, and
        // RECORD_ONLY never does. OFFLINE, CONTACT and MIX use the local engine when a decoder
        // exists for the scene and otherwise fall back to the ONEBOX online type, with VAD on in
        // both cases.
        switch (params.taskType) {
            case ONLINE:
                enableVad = params.recognizerType != OnlineRecognizerFactory.RecognizerType.VOICE_INPUT;
                recognitionEngine = OnlineRecognizerFactory.create(params.recognizerType, params);
                break;
            case RECORD_ONLY:
                recognitionEngine = new RecordingRecognitionEngine(params.audioQueue);
                break;
            case OFFLINE:
                if (OfflineModelManager.getInstance().hasDecoder(params.sceneName)) {
                    recognitionEngine = new OfflineRecognizer(new DefaultQueryFactory(), params);
                    enableVad = true;
                } else {
                    enableVad = true;
                    recognitionEngine = OnlineRecognizerFactory.create(
                            OnlineRecognizerFactory.RecognizerType.ONEBOX, params);
                    DebugLogger.warn(TAG, "Use onebox recognizer instead of offline recognizer");
                }
                break;
            case CONTACT:
                if (OfflineModelManager.getInstance().hasDecoder(params.sceneName)) {
                    recognitionEngine = new OfflineRecognizer(new DefaultQueryFactory(), params);
                    enableVad = true;
                } else {
                    enableVad = true;
                    recognitionEngine = OnlineRecognizerFactory.create(
                            OnlineRecognizerFactory.RecognizerType.ONEBOX, params);
                    DebugLogger.warn(TAG, "Use onebox recognizer instead of contact recognizer");
                }
                break;
            case MIX:
                if (OfflineModelManager.getInstance().hasDecoder(params.sceneName)) {
                    recognitionEngine = new MixRecognizer(params);
                    enableVad = true;
                } else {
                    enableVad = true;
                    recognitionEngine = OnlineRecognizerFactory.create(
                            OnlineRecognizerFactory.RecognizerType.ONEBOX, params);
                    DebugLogger.warn(TAG, "Use onebox recognizer instead of mix recognizer");
                }
                break;
            case MULTI_KEYWORDS:
                // With a decoder VAD stays off; without one the engine stays null and the check
                // below throws.
                if (OfflineModelManager.getInstance().hasDecoder(params.sceneName)) {
                    recognitionEngine = new OfflineRecognizer(new DefaultQueryFactory(), params);
                } else {
                    recognitionEngine = null;
                    enableVad = true;
                    DebugLogger.error(TAG, "Multi-Keywords model is not yet initialized");
                }
                break;
            default:
                throw new RuntimeException("[SpeechSDK]Recognizer " +
                        "Unsupported recognition task type " + params.taskType);
        }

        if (recognitionEngine == null) {
            throw new RuntimeException("[SpeechSDK]Recognizer" +
                    "Failed to create recognizer.");
        }

        AudioStream audioStream;
        // Audio source choice: injected audio, and Data input with nbest, are used as raw streams
        // and skip the VAD wrap below. Hotword input shares the detector's stream, other live
        // input opens the buffered microphone, and Data input without nbest is wrapped as PCM.
        if (AudioInjector.isEnabled()) {
            inputStream = AudioInjector.getInstance().openStream();
            audioStream = null;
        } else if (params.inputType != RecognizerParams.InputType.Data) {
            if (params.inputType == RecognizerParams.InputType.Hotword) {
                audioStream = hotwordDetector.getStream();
            } else {
                audioStream = BufferedMicrophoneStream.open(params.config);
            }
        } else if (!params.enableNbest) {
            audioStream = new PcmInputStream(params.inputStream);
        } else {
            inputStream = params.inputStream;
            audioStream = null;
        }

        // Example: an ONLINE task with microphone input gets VAD around the microphone stream,
        // with the handler as the VAD's listener, while a RECORD_ONLY task reads the microphone
        // stream directly.
        if (inputStream == null) {
            inputStream = enableVad ? VadFactory.createVad(audioStream, callback, params) : audioStream;
        }

        recognitionTask = new RecognitionThread(recognitionEngine, inputStream, params);
        recognitionTask.start();

        // Set only after the thread has started, so an exception above leaves the recognizer not
        // running.
        running = true;
        // A stop or cancel requested while the thread was being set up suppresses onReady; the
        // thread keeps running until that queued request executes.
        if (!stoppedByUser) {
            params.listener.onReady();
        }
        return true;
    }

    private static final String TAG = "[SpeechSDK]Recognizer";
}
