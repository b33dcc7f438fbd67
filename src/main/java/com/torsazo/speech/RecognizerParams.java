/*
 * Holds one recognition request's settings as public mutable fields that callers fill in and the
 * recognition engine reads. When online mode is enabled, SpeechService.startRecognition overwrites
 * appKey, online and networkSpeed before handing the object to the engine. A copy constructor
 * builds a shallow copy, so a request can be reused with small changes.
 */
package com.torsazo.speech;

import com.torsazo.speech.location.SpeechLocation;
import com.torsazo.speech.online.recognizer.OnlineRecognizerFactory;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import speech.sdk.AudioStream;
import speech.sdk.DeviceConfig;
import speech.sdk.LevelListener;
import speech.sdk.RecognitionCallback;
import speech.sdk.RecognizerListener;

public class RecognizerParams {

    public RecognizerParams() {

    }

    /**
     * Copies every field by reference, so the copy shares listener, streams, audio queue and
     * callbacks with rhs. Only extras gets its own map, filled by putAll, so later puts on either
     * map don't reach the other. Field initializers run before this body, so defaults such as
     * codec "wb" or enableDnn true are replaced by rhs's values, null included.
     */
    public RecognizerParams(RecognizerParams rhs) {
        listener = rhs.listener;
        recognizer = rhs.recognizer;
        config = rhs.config;
        appKey = rhs.appKey;
        userId = rhs.userId;
        qaControl = rhs.qaControl;
        location = rhs.location;
        online = rhs.online;
        enableDnn = rhs.enableDnn;
        sceneName = rhs.sceneName;
        enableVad = rhs.enableVad;
        enableCache = rhs.enableCache;
        enablePunctuation = rhs.enablePunctuation;
        keyword = rhs.keyword;
        inputType = rhs.inputType;
        inputStream = rhs.inputStream;
        audioSource = rhs.audioSource;
        audioQueue = rhs.audioQueue;
        taskType = rhs.taskType;
        recognizerType = rhs.recognizerType;
        host = rhs.host;
        enableNbest = rhs.enableNbest;
        sampleRate = rhs.sampleRate;
        codec = rhs.codec;
        vadMode = rhs.vadMode;
        language = rhs.language;
        workFolder = rhs.workFolder;
        networkSpeed = rhs.networkSpeed;
        sessionTag = rhs.sessionTag;
        token = rhs.token;
        deviceId = rhs.deviceId;
        cloudUrl = rhs.cloudUrl;
        extras.putAll(rhs.extras);
    }

    public enum InputType {
        Record,
        Data,
        Hotword
    }

    public String deviceId;
    public String token;
    public boolean online;
    public String sceneName;
    public InputType inputType;
    public AudioStream audioSource;
    public InputStream inputStream;
    public String language;
    public String host;
    public int vadMode;
    public boolean enableNbest;
    public int sampleRate;

    public boolean enableVad;
    public boolean enableDnn = true;

    public boolean enablePunctuation = false;
    public String appKey;
    public String userId;

    public boolean enableCache;
    public String codec = "wb";

    public String workFolder = DeviceConfig.deviceModel;

    /**
     * Left null unless the caller sets it. SpeechService's mode check only rejects ONLINE, OFFLINE
     * or CONTACT against a disabled mode, so a null type passes whenever at least one mode is
     * enabled.
     */
    public RecognitionTaskType taskType = null;

    public OnlineRecognizerFactory.RecognizerType recognizerType = null;

    public SpeechLocation location;

    public QaControlParam qaControl;

    public RecognizerListener listener;

    public String keyword;

    public RecognitionCallback recognizer;

    public BlockingQueue<short[]> audioQueue;

    public LevelListener config;

    public String sessionTag;

    public int networkSpeed;

    /**
     * Final and created here, so it is never null; the copy constructor fills it instead of
     * reassigning it.
     */
    public final Map<String, String> extras = new HashMap<String, String>();

    public String cloudUrl;
}
