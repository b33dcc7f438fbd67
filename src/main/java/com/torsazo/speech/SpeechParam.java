package com.torsazo.speech;

/**
 * The JSON the watch sends on /speech/start_record: the recognizer mode, the server URL (model),
 * the audio format and framing, and who and what triggered the recognition.
 */
public class SpeechParam {
    public String startMode;
    public String model;
    public String watchDeviceId;
    public String watchBuild;
    public String triggerType;
    public boolean encoded;
    public String bandMode;
    public int quality;
    public int frameSize;
    public int frameNumber;
    public String userId;
}
