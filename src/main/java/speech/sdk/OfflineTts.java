package speech.sdk;

import com.torsazo.be.speech.tts.jni.ttsJNI;

/**
 * Offline text to speech (libtts, loaded by SpeechService): logs and resources live under the
 * given folder.
 */
public class OfflineTts {
    private static SynthesisSystem system;

    public static synchronized void init(String folder) {
        if (system != null) {
            return;
        }
        ttsJNI.InitLogging(folder + "/tts_log", "OfflineTts");
        ttsJNI.SetResourceProto(folder + "/tts/resource.proto");
        system = new SynthesisSystem();
    }
}
