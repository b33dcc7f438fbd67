package speech.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.torsazo.speech.RecognitionTaskType;
import com.torsazo.speech.RecognizerParams;
import com.torsazo.speech.SpeechService;
import com.torsazo.speech.location.SpeechLocation;
import com.torsazo.speech.online.recognizer.OnlineRecognizerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Client for the speech recognition service.
 */
public class SpeechClient {

    /**
     * A single shared client binds SpeechService once. Settings made before binding are kept in
     * serviceParams and the pending fields. Start, stop and cancel requests wait in pendingTasks
     * until the state reaches 3.
     */
    private static final String TAG = "[SpeechSDK]" + SpeechClient.class.getSimpleName();
    private static SpeechClient instance;
    private SpeechService service;

    private Context context;
    private final Bundle serviceParams = new Bundle();
    private final RecognizerParams recognizerParams = new RecognizerParams();
    private final Map<String, String[]> pendingArrays = new HashMap<String, String[]>();
    private final Map<String, String[]> pendingListArrays = new HashMap<String, String[]>();
    private final ArrayList<String> pendingStrings = new ArrayList<String>();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<Runnable>();
    private volatile CompletionListener pendingConfig = null;

    // -1 failed, 0 unbound, 1 binding, 2 bound, 3 ready
    private volatile int state = 0;

    /**
     * When true, a dropped connection clears pendingTasks and returns to state 0 instead of
     * binding again. doBindSpeechService resets it to false.
     */
    private boolean released = false;

    /**
     * Private so that getInstance is the only way to obtain a client.
     */
    private SpeechClient() {
    }

    /**
     * Returns a singleton instance of SpeechClient.
     */
    public synchronized static SpeechClient getInstance() {
        if (SpeechClient.instance == null) {
            SpeechClient.instance = new SpeechClient();
        }
        return SpeechClient.instance;
    }

    /**
     * Sets the {@link RecognizerListener} that receives recognition events.
     */
    public void setListener(String sessionId, final RecognizerListener listener) {
        // Settings are shared by every session, and sessionId is not used here. The listener
        // receives volume through onVolume. The level wrapper is built only for a non-null
        // listener.
        synchronized (recognizerParams) {
            recognizerParams.listener = listener;
            if (listener != null) {
                recognizerParams.config = new LevelListener() {

                    @Override
                    public void onLevel(float level) {
                        listener.onVolume(level);
                    }
                };
            }
        }
    }

    // recognizer input setters
    public void setLogFolder(String sessionId, String location) {
        // The same location is also handed to DeviceConfig as its location tag.
        synchronized (recognizerParams) {
            recognizerParams.language = location;
            DeviceConfig.setLocationTag(location);
        }
    }

    public void setUrl(String sessionId, String url) {
        synchronized (recognizerParams) {
            recognizerParams.userId = url;
        }
    }

    public void setEncoding(String sessionId, boolean enableNBest, String codec, int sampleRate) {
        synchronized (recognizerParams) {
            recognizerParams.enableNbest = enableNBest;
            recognizerParams.codec = codec;
            recognizerParams.sampleRate = sampleRate;
        }
    }

    public void setFrameSize(String sessionId, int frameSize, int frameNumber) {

        synchronized (recognizerParams) {
            // Rejected before anything changes: frameSize must be positive and frameNumber at
            // least 1.
            if (frameSize <= 0 || frameNumber < 1) {
                throw new IllegalArgumentException("wrong frameSize " + frameSize
                        + " or wrong frameNumber " + frameNumber);
            }
            // Sizes under 640 are scaled by the frame count, so 320 with 3 frames becomes 960. A
            // size of 640 or more is kept as given, and frameNumber is ignored.
            if (frameSize < 640) {
                frameSize *= frameNumber;
            }
            recognizerParams.vadMode = frameSize;
        }
    }

    public void setCredentials(String sessionId, String cloudURL, String deviceId, String token) {
        synchronized (recognizerParams) {
            recognizerParams.cloudUrl = cloudURL;
            recognizerParams.deviceId = deviceId;
            recognizerParams.token = token;
        }
    }

    public void setLocation(String sessionId, SpeechLocation location) {
        synchronized (recognizerParams) {
            recognizerParams.location = location;
            if (location != null) {
                DeviceConfig.setLocation(location.toCsvString());
            }
        }
    }

    /**
     * Enables user info upload, or stores the flag until the service is bound.
     */
    public void enableUserInfoUpload() {
        // Applies at once when bound. Otherwise the value goes into serviceParams, which
        // flushPendingParams sends on connect. Checking and storing under the serviceParams lock
        // keeps a stored value from missing that flush.
        synchronized (serviceParams) {
            if (service != null) {
                service.enableUserInfoUpload();
            } else {
                serviceParams.putBoolean("params_key_enable_user_info_upload", true);
            }
        }
    }

    /**
     * Passes the app list to the service, or stores it until the service is bound.
     */
    public void setAppList(String[] appNames) {
        // Same rule as enableUserInfoUpload. A later call before binding replaces the stored list.
        synchronized (serviceParams) {
            if (service != null) {
                service.setAppList(appNames);
            } else {
                serviceParams.putStringArray("params_key_app_list", appNames);
            }
        }
    }

    /**
     * Passes the contact list to the service, or stores it until the service is bound.
     */
    public void setContactList(String[] contactInfoList) {
        synchronized (serviceParams) {
            if (service != null) {
                service.setContactList(contactInfoList);
            } else {
                serviceParams.putStringArray("params_key_contact_list",
                        contactInfoList);
            }
        }
    }

    public void setWorkFolder(String workFolder) {
        synchronized (serviceParams) {
            if (service != null) {
                service.setWorkFolder(workFolder);
            } else {
                serviceParams.putString("params_key_work_folder", workFolder);
            }
        }
    }

    /**
     * Sets the application key.
     *
     * @param appKey The application key
     */
    public void setAppKey(String appKey) {
        synchronized (serviceParams) {
            if (service != null) {
                service.setAppKey(appKey);
            } else {
                serviceParams.putString("params_key_appkey", appKey);
            }
        }
    }

    /**
     * Gets the status of the speech recognition service.
     * 
     * @return {@code true} if the service is bound and ready.
     */
    public boolean isReady() {
        // Both checks are needed, because the service is already non-null at state 2 while pending
        // settings are still being flushed.
        return service != null && 3 == state;
    }

    /**
     * Stops the recognition of the given session once the service is ready.
     *
     * @param sessionId
     */
    public synchronized void stopRecognizer2(final String sessionId) {
        DebugLogger.info(TAG, "stopRecognizer()");
        // Runs now when ready, otherwise waits in pendingTasks. Throws at once if binding failed.
        runWhenReady(new Runnable() {

            @Override
            public void run() {
                DebugLogger.debug(TAG, "run stopRecognizer()");
                if (service != null) {
                    service.stopRecognition(sessionId);
                } else {
                    DebugLogger.error(TAG, "RemoteService is null");
                }
            }
        });
    }

    /**
     * Cancels the recognition of the given session once the service is ready.
     *
     * @param sessionId
     */
    public synchronized void cancelRecognizer(final String sessionId) {
        DebugLogger.info(TAG, "cancelReconizer()");

        // Same queueing rules as stopRecognizer2.
        runWhenReady(new Runnable() {

            @Override
            public void run() {
                DebugLogger.debug(TAG, "run cancelReconizer()");
                if (service != null) {
                    service.cancelRecognition(sessionId);
                } else {
                    DebugLogger.error(TAG, "RemoteService is null");
                }
            }
        });
    }

    /**
     * @param sessionId
     * @param audioQueue
     */
    public synchronized void startAsrRecognizer(String sessionId, BlockingQueue<byte[]> audioQueue) {
        synchronized (recognizerParams) {
            // The copy fixes the settings at call time, so setters called while the task waits in
            // the queue do not reach this session. The audio queue is wrapped so that each read
            // also reports its level.
            RecognizerParams params = new RecognizerParams(recognizerParams);
            params.inputType = RecognizerParams.InputType.Data;
            params.inputStream = new QueueInputStream(audioQueue, recognizerParams.config);

            startAsrTask(sessionId, params);
        }
    }

    private void startAsrTask(final String sessionId, final RecognizerParams params) {
        DebugLogger.info(TAG, "startAsrRecognizer");
        // run task when recognizerService is Ready
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                DebugLogger.debug(TAG, "run startAsrRecognizer");

                // Create recognizer.
                synchronized (recognizerParams) {
                    // Prevent user to forget to set listener. Return with failure
                    if (params.listener == null) {
                        // Thrown when the task runs. That is on the caller's thread if already
                        // ready, else inside onServiceConnected, where the exception also stops
                        // the remaining queued tasks from running.
                        throw new RuntimeException("start Recognizer without a listener");
                    }
                    params.recognizerType = OnlineRecognizerFactory.RecognizerType.ASR;
                    params.taskType = RecognitionTaskType.ONLINE;
                    params.recognizer = null;
                    service.startRecognition(sessionId, params);
                }
            }
        });
    }

    /**
     * Start SpeechRecognizer with {@code inputStream} as its audio source.
     *
     * @param sessionId
     * @param inputStream
     */
    public synchronized void startVoiceInput(String sessionId, BlockingQueue<byte[]> inputStream) {
        synchronized (recognizerParams) {
            RecognizerParams params = new RecognizerParams(recognizerParams);
            params.inputType = RecognizerParams.InputType.Data;
            params.inputStream = new QueueInputStream(inputStream, recognizerParams.config);

            startVoiceInputTask(sessionId, params);
        }
    }

    private void startVoiceInputTask(final String sessionId, final RecognizerParams params) {
        DebugLogger.info(TAG, "startVoiceInput");

        runWhenReady(new Runnable() {
            @Override
            public void run() {
                DebugLogger.debug(TAG, "run startVoiceInput");
                // Create recognizer.
                // Prevent user to forget to set listener. Return with failure
                if (params.listener == null) {
                    // Same listener check as startAsrTask, made here without holding the
                    // recognizerParams lock.
                    throw new RuntimeException("start Recognizer without a listener");
                }

                params.recognizerType = OnlineRecognizerFactory.RecognizerType.VOICE_INPUT;
                params.taskType = RecognitionTaskType.ONLINE;
                params.recognizer = null;
                service.startRecognition(sessionId, params);
            }
        });
    }

    /**
     * Run the semantic recognizer with data in {@code audioQueue}.
     *
     * @param sessionId
     * @param audioQueue the audioQueue to read data from.
     */
    public synchronized void startSemanticRecognizer(String sessionId,
            BlockingQueue<byte[]> audioQueue) {
        synchronized (recognizerParams) {
            RecognizerParams params = new RecognizerParams(recognizerParams);
            params.inputType = RecognizerParams.InputType.Data;
            params.inputStream = new QueueInputStream(audioQueue, recognizerParams.config);

            startSemanticTask(sessionId, params);
        }
    }

    private void startSemanticTask(final String sessionId, final RecognizerParams params) {
        DebugLogger.info(TAG, "startSemanticRecognizer");
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                DebugLogger.info(TAG, "run startSemanticRecognizer");

                // Create recognizer.
                // Prevent user to forget to set listener. Return with failure
                if (params.listener == null) {
                    throw new RuntimeException("start Recognizer without a listener");
                }

                params.recognizerType = OnlineRecognizerFactory.RecognizerType.SEMANTIC;
                params.taskType = RecognitionTaskType.ONLINE;
                params.recognizer = null;
                service.startRecognition(sessionId, params);
            }
        });
    }

    /**
     * Starts a mixed recognition with a keyword.
     *
     * @param sessionId
     * @param keywordRecognizerName the recognizer name; the general recognizer is used when null.
     * @param keyword The keyword to recognize.
     * @param audioQueue input data queue.
     */
    public synchronized void startMixRecognizerWithKey(String sessionId,
            String keywordRecognizerName, String keyword,
            BlockingQueue<byte[]> audioQueue) {
        synchronized (recognizerParams) {
            RecognizerParams params = new RecognizerParams(recognizerParams);
            params.inputType = RecognizerParams.InputType.Data;
            params.inputStream = new QueueInputStream(audioQueue, recognizerParams.config);
            // The keyword goes into the per-session copy only, not into the shared settings.
            params.keyword = keyword;

            startMixTask(sessionId, keywordRecognizerName, params);
        }
    }

    private void startMixTask(final String sessionId, final String name,
            final RecognizerParams params) {
        DebugLogger.info(TAG, "startMixRecognizer");

        runWhenReady(new Runnable() {
            @Override
            public void run() {
                // Create recognizer.
                // Prevent user to forget to set listener. Return with failure
                if (params.listener == null) {
                    throw new RuntimeException("start Recognizer without a listener");
                }
                params.recognizerType = OnlineRecognizerFactory.RecognizerType.ONEBOX;
                params.taskType = RecognitionTaskType.MIX;
                params.recognizer = null;
                params.enableCache = true;
                params.enableVad = false;
                // A null name falls back to the general recognizer name from OfflineModelManager,
                // read when the task runs rather than at call time.
                params.sceneName = (name != null) ? name : OfflineModelManager.getInstance()
                        .getGeneralRecognizerName();

                service.startRecognition(sessionId, params);
            }
        });
    }

    /**
     * Starts a contact recognition.
     *
     * @param sessionId
     * @param contactRecognizerName The name of the contact recognizer; a default is used when null.
     * @param audioQueue input data queue.
     */
    public synchronized void startContactRecognizer(String sessionId,
            String contactRecognizerName, BlockingQueue<byte[]> audioQueue) {

        synchronized (recognizerParams) {
            RecognizerParams params = new RecognizerParams(recognizerParams);
            params.inputType = RecognizerParams.InputType.Data;
            params.inputStream = new QueueInputStream(audioQueue, recognizerParams.config);
            startContactTask(sessionId, contactRecognizerName, params);
        }
    }

    private void startContactTask(final String sessionId,
            final String name, final RecognizerParams params) {
        DebugLogger.info(TAG, "startContactRecognizer");

        runWhenReady(new Runnable() {
            @Override
            public void run() {
                DebugLogger.debug(TAG, "run startContactRecognizer");

                synchronized (recognizerParams) {
                    // Prevent user to forget to set listener. Return with failure
                    if (params.listener == null) {
                        throw new RuntimeException("start Recognizer without a listener");
                    }
                    params.recognizerType = null;
                    params.taskType = RecognitionTaskType.CONTACT;
                    params.recognizer = null;

                    // A null name falls back to the contact recognizer name, read when the task
                    // runs.
                    params.sceneName = (name != null) ? name : OfflineModelManager.getInstance()
                            .getContactRecognizerName();
                    params.enableCache = true;
                    params.enableVad = false;
                    service.startRecognition(sessionId, params);
                }
            }
        });
    }

    private void doBindSpeechService() {
        DebugLogger.debug(TAG, "doBindSpeechService");
        // Binds only from state 0, so repeated init calls while binding, bound or ready do
        // nothing.
        if (state == 0) {
            setState(1);

            // Bind to the service
            Intent intent = new Intent(context, SpeechService.class);
            // A refused bind moves the state to -1, and setState then throws out of init.
            if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                setState(-1);
            }

            released = false;
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            DebugLogger.debug(TAG, "onServiceDisconnected ComponentName: " + name);
            // Cleared first so that getServiceInfo and the setters stop using the lost binding.
            service = null;

            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            if (released) {
                // Clearing under the client lock keeps a synchronized start call from adding a
                // task midway.
                synchronized (SpeechClient.this) {
                    pendingTasks.clear();
                }
                setState(0);
            } else {
                // Without a release, the client binds again, and onServiceConnected replays
                // serviceParams on reconnect.
                setState(1);
                Intent intent = new Intent(context, SpeechService.class);
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            DebugLogger.debug(TAG, "onServiceConnected ComponentName: " + name);
            SpeechService.LocalBinder binder = (SpeechService.LocalBinder) boundService;
            service = (SpeechService) binder.getService();
            // State 2 marks bound but not ready. flushPendingParams then raises it to 3 or to -1.
            setState(2);

            synchronized (SpeechClient.this) {
                flushPendingParams();

                // Tasks run only after the flush succeeded. The public start, stop and cancel
                // methods hold the same client lock. Flushing and draining under it keeps new
                // requests from running before the queued ones, so the order is kept.
                if (3 == state) {
                    while (!pendingTasks.isEmpty()) {
                        pendingTasks.poll().run();
                    }
                }
            }
        }
    };

    /**
     * Initializes the recognition service.
     *
     * @param context The application context.
     * @param appKey The application key.
     * @param isForMixRecognizer Stored as the online flag.
     * @param isForDetection Stored as the offline flag.
     */
    public void init(Context context, String appKey, boolean isForMixRecognizer,
            boolean isForDetection) {
        synchronized (serviceParams) {
            // Stored before binding so the first flush carries them. A later setAppKey before
            // binding overwrites the key.
            serviceParams.putString("params_key_appkey", appKey);
            serviceParams.putBoolean("params_key_enable_online",
                    isForMixRecognizer);
            serviceParams.putBoolean("params_key_enable_offline", isForDetection);
        }

        // Must be set before doBindSpeechService, which binds through it, and before any state
        // broadcast.
        this.context = context;

        doBindSpeechService();

        VoiceSessionLogger.init(this.context);
    }

    private void flushPendingParams() {
        if (service != null) {
            // serviceParams is sent whole and never cleared, so every reconnect sends all its
            // values again.
            synchronized (serviceParams) {
                service.initialize(serviceParams);
            }

            synchronized (this) {
                if (pendingConfig != null) {
                    service.addListener(pendingConfig);
                }
            }

            // The pending maps and list are cleared after sending, so each entry reaches the
            // service once.
            synchronized (pendingArrays) {
                for (Map.Entry<String, String[]> entry : pendingArrays.entrySet()) {
                    service.setKeywords(entry.getKey(), entry.getValue());
                }
                pendingArrays.clear();
            }

            synchronized (pendingStrings) {
                for (String keywordId : pendingStrings) {
                    service.unloadKeywords(keywordId);
                }
                pendingStrings.clear();
            }

            synchronized (pendingListArrays) {
                for (Map.Entry<String, String[]> entry : pendingListArrays.entrySet()) {
                    service.setPageSpecific(entry.getKey(), entry.getValue());
                }
                pendingListArrays.clear();
            }
            // Ready only after every pending value has been sent.
            setState(3);
        } else {
            // No service at this point means failure, and setState(-1) throws.
            setState(-1);
        }
    }

    private void setState(int serviceState) {
        state = serviceState;
        // Every change is broadcast with the new state as an int extra, once a context exists.
        if (context != null) {
            DebugLogger.debug(TAG, "send broadcast :com.torsazo.streaming.speechclient.action.STATE_CHANGED"
                    + " ,extras:" + state);
            Intent intent = new Intent("com.torsazo.streaming.speechclient.action.STATE_CHANGED");
            intent.putExtra("com.torsazo.streaming.speechclient.extra.STATE", state);
            context.sendBroadcast(intent);
        }

        // The failure broadcast goes out before the exception, so receivers see -1 even when the
        // caller does not catch it.
        if (state == -1) {
            throw new RuntimeException("Init speech failed");
        }
    }

    /**
     * Gets the service's message for the given code.
     *
     * @param errorCode The error code given by service
     * @return the message, or null when the service is not bound.
     */
    public String getServiceInfo(int errorCode) {
        String ret = null;
        if (service != null) {
            ret = service.getErrorMessage(errorCode);
        }
        return ret;
    }

    /**
     * When ready, the command runs now on the caller's thread. In states 0, 1 and 2 it is queued
     * for onServiceConnected.
     */
    private void runWhenReady(Runnable command) {
        if (3 == state) {
            command.run();
        } else if (-1 == state) {
            throw new RuntimeException("Speech Client state is failed");
        } else {
            pendingTasks.add(command);
        }
    }
}
