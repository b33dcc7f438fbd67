/*
 * Runnable that points its recognizer's audio source at the hotword detector's stream.
 */
package speech.sdk;

class AudioSourceInitializer implements Runnable {
    SpeechRecognizer recognizer;

    @Override
    public void run() {
        recognizer.audioSource = recognizer.hotwordDetector.getStream();
    }
}
