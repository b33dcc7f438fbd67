/*
 * Android bound service that owns one SpeechRecognizer and runs setup and recognition requests one
 * at a time on a single named worker thread. A client binds, gets the service through LocalBinder,
 * then calls initialize with a Bundle before starting, stopping or cancelling recognition.
 * initialize stores the bundle's key, mode flags and lists, loads hotword models and, when offline
 * is enabled, extracts the offline model and compiles grammars from contacts, apps and voice
 * actions. Every public entry point only queues a task, so tasks run in submission order and
 * initialize must be queued before startRecognition. Static fields expose the app context, a ready
 * flag and the TTS load state to other code.
 */
package com.torsazo.speech;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import speech.sdk.ActionNameMappings;
import speech.sdk.CompletionListener;
import speech.sdk.DebugLogger;
import speech.sdk.DeviceConfig;
import speech.sdk.DnnVadStream;
import speech.sdk.HotwordModelManager;
import speech.sdk.LogTrackHelper;
import speech.sdk.ModelUpdateManager;
import speech.sdk.NamedThreadFactory;
import speech.sdk.NetworkConfig;
import speech.sdk.OfflineModelManager;
import speech.sdk.OfflineTts;
import speech.sdk.ServiceTimeSync;
import speech.sdk.SpeechRecognizer;
import com.torsazo.companion.R;
import speech.sdk.UserInfoUploader;
import speech.sdk.VadModelLoader;
import speech.sdk.ZipUtils;

public class SpeechService extends Service {

    public class LocalBinder extends Binder {
        public Service getService() {
            return SpeechService.this;
        }
    }

    /**
     * One worker thread runs every queued task in order, so appKey, the enable flags and the lists
     * are written and read by one task at a time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("init", -2));

    /**
     * Set in onCreate and cleared in onDestroy; pullConfig hands it to VadModelLoader, so it is
     * null before creation and after destruction.
     */
    private static Context appContext;

    private static final String TAG = "[SpeechSDK]" + SpeechService.class.getSimpleName();
    private final SpeechRecognizer engine = new SpeechRecognizer();
    /**
     * Static, so a folder chosen by one service instance outlives it. It starts as the external
     * storage root and gets a trailing separator the first time a loader runs.
     */
    private static String workFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Last non-empty lists from initialize or the setters. loadRecognizer always receives all
     * three, so changing one list keeps the other two.
     */
    private volatile String[] contacts = null;
    private volatile String[] apps = null;
    private volatile String[] voiceActions = null;
    private String appKey = null;

    /**
     * Both false until applyParams reads the bundle, and startRecognition rejects every request
     * while both are false.
     */
    private boolean onlineEnabled = false;
    private boolean offlineEnabled = false;

    private VadModelLoader configPuller;
    private UserInfoUploader userInfoUploader;
    /**
     * Created in onCreate, initialized by the initialize task, and uninitialized by a task queued
     * when the last client unbinds.
     */
    private ModelUpdateManager statsCollector;
    private volatile boolean vadEnabled = false;
    private volatile static boolean ready = false;
    private volatile static boolean ttsLoaded = false;

    public static Context getAppContext() {
        return appContext;
    }

    public static boolean isReady() {
        return ready;
    }

    public static boolean isTtsLoaded() {
        return ttsLoaded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLogger.debug(TAG, "onStartCommand startid:" + startId);
        // Per Android's contract, START_NOT_STICKY means the system won't recreate the service
        // after killing it unless a start intent is still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        DebugLogger.debug(TAG, "onBind(Intent intent)");
        // Each bind returns a new binder whose getService returns this instance, so clients call
        // the public methods directly.
        return new LocalBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        DebugLogger.debug(TAG, "onRebind(Intent intent)");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        DebugLogger.debug(TAG, "onUnbind(Intent intent)");
        // Queued, not run inline, so uninit runs after any initialize task that is already
        // waiting.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                statsCollector.uninit(getApplicationContext());
            }
        });
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        DebugLogger.debug(TAG, "onCreate");
        super.onCreate();
        appContext = this;
        statsCollector = new ModelUpdateManager();
    }

    private void initTimeService() {
        // Time sync is skipped entirely when tracking is disallowed, and no retry is scheduled.
        if (!LogTrackHelper.isTrackingAllowed()) {
            DebugLogger.debug(TAG, "abort to init time service because this version can not track");
            return;
        }
        ServiceTimeSync.syncServiceTime();
        // The Handler is bound to the main looper, so the second sync runs once on the main thread
        // 30 s later (30 * 1000 ms), not on the worker.
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ServiceTimeSync.syncServiceTime();
            }
        }, 30 * 1000);
    }

    @Override
    public void onDestroy() {
        DebugLogger.debug(TAG, "onDestroy");
        // Cancel runs directly, before shutdown. Per the ExecutorService contract, shutdown still
        // runs tasks already queued but rejects new submissions.
        engine.cancelRecognition();
        if (userInfoUploader != null) {
            userInfoUploader.unregister();
            userInfoUploader = null;
        }
        appContext = null;
        executor.shutdown();
        super.onDestroy();
    }

    public void addListener(final CompletionListener listener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                engine.setHotwordListener(listener);
            }
        });
    }

    public boolean startRecognition(String taskId, final RecognizerParams params) {
        // Returns true once the task is queued; the checks run later on the worker. An exception
        // thrown inside the task is held in the discarded Future and never reaches the caller.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (appKey == null) {
                    throw new RuntimeException("appkey should not be null!");
                }

                // the requested task type must match an enabled recognition mode
                if ((!onlineEnabled && !offlineEnabled)
                        || (!onlineEnabled && params.taskType == RecognitionTaskType.ONLINE)
                        || (!offlineEnabled
                        && (params.taskType == RecognitionTaskType.OFFLINE
                        || params.taskType == RecognitionTaskType.CONTACT))) {
                    // Example: online only (onlineEnabled true, offlineEnabled false) with
                    // taskType CONTACT matches the third clause and throws; the same setup with
                    // ONLINE or null passes.
                    throw new RuntimeException("enable online " + onlineEnabled
                            + "enable offline " + offlineEnabled);
                }

                // When online is enabled, every request, offline ones included, gets the service's
                // appKey, the current network type and online set to true, overwriting whatever
                // the caller put there.
                if (onlineEnabled) {
                    params.networkSpeed = NetworkConfig.getNetworkType(SpeechService.this);
                    DebugLogger.debug(TAG, "network speed is " + params.networkSpeed);
                    params.appKey = appKey;
                    params.online = true;
                }

                engine.startRecognition(params);
            }
        });
        return true;
    }

    public void stopRecognition(String taskId) {
        // Queued behind any pending start, so a stop issued right after startRecognition acts on
        // the session that start opened.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                engine.stopRecognition();
            }
        });
    }

    public void cancelRecognition(String taskId) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                engine.cancelRecognition();
            }
        });
    }

    /**
     * Returns true at once. Inside the task, applyParams must run first because it sets the enable
     * flags, appKey and workFolder that loadHotwordLib and the offline branch read.
     */
    public boolean initialize(final Bundle bundle) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                applyParams(bundle);
                loadHotwordLib();

                statsCollector.init(getApplicationContext());
                if (offlineEnabled) {
                    // Loaded only when offline is enabled. A load failure is not caught here, so
                    // it ends the task before any model work.
                    System.loadLibrary("torsazo_recognizer");
                    loadOfflineModel();

                    // A missing key reads as false. With the flag set, decoders are loaded from
                    // whatever grammar is already on disk, with no rebuild check; otherwise
                    // loadRecognizer decides from the stored lists whether to recompile.
                    boolean onlyLoadModel = bundle.getBoolean("params_key_only_load_model");
                    if (onlyLoadModel) {
                        OfflineModelManager.getInstance().loadGeneralDecoder();
                        OfflineModelManager.getInstance().loadContactsDecoder();
                    } else {
                        loadRecognizer(
                                contacts, apps, voiceActions, true);
                    }
                }
            }
        });

        return true;
    }

    /**
     * The list is stored and compiled only when offline is enabled, but it is always forwarded to
     * updateApps, which does nothing unless an uploader exists.
     */
    public void setAppList(final String[] appList) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (offlineEnabled) {
                    apps = appList;
                    loadRecognizer(
                            contacts, apps, voiceActions, true);
                }
                updateApps(appList);
            }
        });
    }

    public void setContactList(final String[] contactList) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (offlineEnabled) {
                    contacts = contactList;
                    loadRecognizer(
                            contacts, apps, voiceActions, true);
                }
                updateContacts(contactList);
            }
        });
    }

    /**
     * keyword names the decoder that is compiled and loaded; unloadKeywords removes a decoder by
     * that same name.
     */
    public void setKeywords(final String keyword, final String[] keywords) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (offlineEnabled) {
                    applyKeywords(keyword, keywords);
                }
            }
        });
    }

    public void unloadKeywords(final String keyword) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (offlineEnabled) {
                    OfflineModelManager.getInstance().unloadDecoder(keyword);
                }
            }
        });
    }

    public void setPageSpecific(final String pageName, final String[] pages) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (offlineEnabled) {
                    applyPageSpecific(pageName, pages);
                }
            }
        });
    }

    /**
     * The uploader is created only on non-global ROMs. When applyParams calls this, it is already
     * on the worker, so creation is queued after the current initialize task, and the bundle's
     * lists applied in that task are not forwarded to it.
     */
    public void enableUserInfoUpload() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (!DeviceConfig.isGlobalRom()) {
                    userInfoUploader = new UserInfoUploader(SpeechService.this);
                }
            }
        });
    }

    public void pullConfig() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // One loader is created lazily and reused, so later calls restart the same
                // instance.
                if (configPuller == null) {
                    configPuller = new VadModelLoader(appContext);
                }
                configPuller.start();
            }
        });
    }

    public void setWorkFolder(final String folder) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Ignored unless offline is enabled when the task runs. Only loads that run
                // afterwards see the new folder.
                if (offlineEnabled) {
                    workFolder = folder;
                }
            }
        });
    }

    public void setAppKey(final String key) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Replaces the key from initialize; startRecognition tasks queued after this one
                // use the new key.
                appKey = key;
                DeviceConfig.setPackageName(key);
            }
        });
    }

    public String getErrorMessage(int errorCode) {
        // Codes 0 to 7 map to localized string resources; any other code, negative ones included,
        // gets a fixed English message.
        switch (errorCode) {
            case 0:
                return getString(R.string.error_code_system_error);
            case 1:
                return getString(R.string.error_code_network_error);
            case 2:
                return getString(R.string.error_code_no_network);
            case 3:
                return getString(R.string.error_code_device_error);
            case 4:
                return getString(R.string.error_code_no_speech);
            case 5:
                return getString(R.string.error_code_long_speech);
            case 6:
                return getString(R.string.error_code_silence_too_long);
            case 7:
                return getString(R.string.error_code_network_slow);
            default:
                return "no such error code";
        }
    }

    private void loadHotwordLib() {
        // Ensures a trailing separator so appended names form subpaths. Example: "/sdcard" becomes
        // "/sdcard/", then "/sdcard/torsazo_recognizer".
        if (!workFolder.endsWith(File.separator)) {
            workFolder = workFolder + File.separatorChar;
        }

        // The hotword native library is optional: any Throwable, including a link error, is only
        // logged, and hotword model initialization still runs.
        try {
            System.loadLibrary("hotword");
        } catch (Throwable t) {
            DebugLogger.debug(TAG, "hotword lib load error or not supported");
        }

        HotwordModelManager.getInstance().initHotwordModels(getApplicationContext(), workFolder);
    }

    private void loadOfflineModel() {
        if (!workFolder.endsWith(File.separator)) {
            workFolder = workFolder + File.separatorChar;
        }

        DebugLogger.debug(TAG, "the folder is " + workFolder + "torsazo_recognizer");

        // The manager's root is the same directory that the extraction below writes into.
        OfflineModelManager.getInstance().setRootDir(workFolder + "torsazo_recognizer");

        try {
            int modelInt = R.raw.model;

            // Checks run in order and the first match wins, so a global ROM takes precedence over
            // vehicle or home. Home and the three mini variants share one model; any other device
            // keeps the default.
            if (DeviceConfig.isGlobalRom()) {
                modelInt = R.raw.model_global;
            } else if (DeviceConfig.isVehicle()) {
                modelInt = R.raw.model_auto;
            } else if (DeviceConfig.isHome()) {
                modelInt = R.raw.model_home;
            } else if (DeviceConfig.isMini()) {
                modelInt = R.raw.model_home;
            } else if (DeviceConfig.isMini2Child()) {
                modelInt = R.raw.model_home;
            } else if (DeviceConfig.isMini2Adult()) {
                modelInt = R.raw.model_home;
            }

            // Returns whether extraction rewrote the files; when it reports true, the manager's
            // cache files are deleted.
            boolean rebuilt = ZipUtils.unzipRawResource(this,
                    modelInt,
                    workFolder + "torsazo_recognizer");

            if (rebuilt) {
                OfflineModelManager.getInstance().deleteCacheFiles();
            }
        } catch (IOException e) {
            // On extraction failure, deleting the folder is attempted, and then the
            // RuntimeException ends the task, so TTS loading below does not run.
            File amFolder = new File(workFolder + "torsazo_recognizer");
            if (amFolder.exists()) {
                amFolder.delete();
            }
            DebugLogger.error(TAG, "Can't extract offline model files!");
            throw new RuntimeException("Can't extract offline model files!");
        }

        // Offline TTS is optional. Failure is only logged, and ttsLoaded is set only on success.
        try {
            System.loadLibrary("tts");
            OfflineTts.init(getFilesDir().getAbsolutePath());
            ttsLoaded = true;
        } catch (Throwable t) {
            DebugLogger.debug(TAG, "TTS offline load error or not supported");
        }
    }

    private void applyParams(final Bundle bundle) {
        // Missing keys read as null for strings and false for booleans. A bundle with no app key
        // leaves appKey null, and later startRecognition tasks then throw.
        appKey = bundle.getString("params_key_appkey");
        onlineEnabled = bundle.getBoolean("params_key_enable_online");

        offlineEnabled = bundle.getBoolean("params_key_enable_offline");

        String folder = bundle.getString("params_key_work_folder");
        // An empty or absent folder keeps the current workFolder.
        if (!TextUtils.isEmpty(folder)) {
            SpeechService.workFolder = folder;
        }

        boolean enableUserInfo = bundle.getBoolean("params_key_enable_user_info_upload", false);
        if (enableUserInfo) {
            enableUserInfoUpload();
        }

        String[] contactList = bundle.getStringArray("params_key_contact_list");
        // Null or empty lists keep whatever was stored before.
        if (contactList != null && contactList.length > 0) {
            contacts = contactList;
            updateContacts(contactList);
        }

        String[] appList = bundle.getStringArray("params_key_app_list");
        if (appList != null && appList.length > 0) {
            apps = appList;
            updateApps(appList);
        }

        String[] voiceActionList = bundle.getStringArray("params_key_voiceaction_list");
        if (voiceActionList != null && voiceActionList.length > 0) {
            voiceActions = voiceActionList;
        }
        // Called with the bundle's key even when it is null.
        DeviceConfig.setPackageName(appKey);


        boolean enableDnnVad = bundle.getBoolean("params_key_enable_dnn_vad");

        if (enableDnnVad) {
            // Runs inside the initialize task, so a VAD extraction failure throws and skips pull
            // config, tracking init and the rest of initialize.
            loadVadModel();
        }

        boolean pullConfig = bundle.getBoolean("params_key_enable_pull_config", false);
        if (pullConfig) {
            pullConfig();
        }

        // Tracking is initialized just before initTimeService checks whether tracking is allowed.
        LogTrackHelper.init(getApplicationContext());
        initTimeService();
    }

    private void updateContacts(final String[] contacts) {
        if (userInfoUploader != null) {
            userInfoUploader.setContacts(contacts);
        }
    }

    private void updateApps(String[] apps) {
        if (userInfoUploader != null) {
            userInfoUploader.setWatchApps(apps);
        }
    }

    /**
     * Collects the keys of the action-name mapping as system options, then asks the manager
     * whether the inputs call for a rebuild. Only then does it compile the general and contacts
     * grammars and reload both decoders.
     */
    private void loadRecognizer(String[] contacts,
                                String[] apps,
                                String[] voiceActions,
                                boolean packagedChanged) {
        DebugLogger.debug(TAG, "getNativeHeapAllocatedSize " + (Debug.getNativeHeapAllocatedSize() / 1024 / 1024) + " MB");
        DebugLogger.verbose(TAG, "Contacts: " + Arrays.toString(contacts));
        DebugLogger.verbose(TAG, "Apps: " + Arrays.toString(apps));
        DebugLogger.verbose(TAG, "VoiceActions: " + Arrays.toString(voiceActions));

        Set<String> systemOptionStrings = ActionNameMappings.actionMappings.keySet();
        String[] systemOptions = systemOptionStrings.toArray(new String[0]);
        DebugLogger.verbose(TAG, "System options: " + Arrays.toString(systemOptions));

        boolean needsRebuild = OfflineModelManager.getInstance().needsRebuild(contacts, apps, voiceActions, systemOptions, packagedChanged);

        if (needsRebuild) {
            // if too many contacts, we will only use the first 2000 contacts.
            int maxContactsNum = 2000;
            // Example: 2500 contacts become the first 2000 (indices 0 to 1999). Only this local
            // copy is cut; the field keeps all 2500, and needsRebuild already saw the full list.
            if (contacts != null && contacts.length > maxContactsNum) {
                String[] contactsNew = Arrays.copyOfRange(contacts, 0, maxContactsNum);
                contacts = contactsNew;
            }

            boolean compiled = OfflineModelManager.getInstance().compileGeneralGrammar(contacts, apps, voiceActions);
            // The && short-circuits, so the contacts grammar is compiled only if the general one
            // succeeded. Decoders are reloaded only when both succeed; otherwise the existing ones
            // stay.
            compiled = compiled && OfflineModelManager.getInstance().compileContactsGrammar(contacts);

            if (compiled) {
                OfflineModelManager.getInstance().loadGeneralDecoder();
                OfflineModelManager.getInstance().loadContactsDecoder();
            }
        }
    }

    private void applyKeywords(String keyword, String[] keywords) {
        DebugLogger.verbose(TAG, "Keywords: " + Arrays.toString(keywords));

        // A null or empty keyword list is skipped, leaving any decoder already loaded under that
        // keyword.
        if ((keywords != null) && (keywords.length != 0)) {
            boolean compiled = OfflineModelManager.getInstance().compileMultiKeywordsGrammar(keyword, keywords);

            if (compiled) {
                OfflineModelManager.getInstance().loadMultiKeywordDecoder(keyword);
            }
        }
    }

    private void applyPageSpecific(String pageName, String[] pages) {
        DebugLogger.verbose(TAG, "PageSpecific: " + Arrays.toString(pages));
        // A null or empty page list is skipped, leaving any decoder already loaded for that page
        // name.
        if ((pages != null) && (pages.length != 0)) {
            boolean compiled = OfflineModelManager.getInstance().compilePageSpecificGrammar(pageName, pages);
            if (compiled) {
                OfflineModelManager.getInstance().loadPageDecoder(pageName);
            }
        }
    }

    private void loadVadModel() {
        // Unlike the hotword library, a load failure here is not caught.
        System.loadLibrary("torsazo_vad");
        if (!workFolder.endsWith(File.separator)) {
            workFolder = workFolder + File.separatorChar;
        }

        try {
            // The config is extracted under workFolder, and DnnVadStream is pointed at it.
            // vadEnabled is set only after both succeed; an IOException becomes a
            // RuntimeException.
            ZipUtils.unzipRawResource(this,
                    R.raw.vadconfig,
                    workFolder + "vadconfig");

            DnnVadStream.setConfigDir(workFolder + "vadconfig");
            vadEnabled = true;
        } catch (IOException e) {
            throw new RuntimeException("Can't extract dnn vad config files!");
        }
    }

}
