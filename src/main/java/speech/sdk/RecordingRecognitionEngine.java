/*
 * Recognition engine that only records: each fed byte buffer is converted to short samples and put
 * on the queue given at construction, while start, stop and cancel are not supported and throw.
 */
package speech.sdk;

import android.util.Log;

import java.util.concurrent.BlockingQueue;

/**
 * Recording recognizer.
 */
public class RecordingRecognitionEngine implements RecognitionEngine {

    private BlockingQueue<short[]> audioQueue = null;

    public RecordingRecognitionEngine(BlockingQueue<short[]> queue) {
        audioQueue = queue;

        // The queue is required, so a null queue fails construction instead of the first feedAudio
        // call.
        if (audioQueue == null) {
            throw new RuntimeException(TAG + " mRawAudioDataQueue is not set.");
        }
    }

    @Override
    public void start() {
        throw new RuntimeException(TAG + "start() not implemented!");
    }

    @Override
    public void feedAudio(byte[] buffer) {
        try {
            // put waits while a bounded queue is full; if the thread is interrupted, the buffer is
            // dropped and only logged.
            audioQueue.put(AudioUtils.bytesToShorts(buffer));
        } catch (InterruptedException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void stopAndWaitForResult() {
        throw new RuntimeException(TAG + "stopAndWaitForResult() not implemented!");
    }

    @Override
    public void cancel() {
        throw new RuntimeException(TAG + "cancel() not implemented!");
    }

    private static final String TAG = "RecordingRecognizer";
}
