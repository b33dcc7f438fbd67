package speech.sdk;

import com.torsazo.speech.RecognizerParams;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Runs one recognition: starts the engine, feeds it the input in frames until the input ends or
 * stopListening is called, then asks for the result; cancel drops the recognition instead.
 * The frame size is the one SpeechClient.setFrameSize stored in params.vadMode (640 bytes, 20 ms
 * of 16 kHz PCM, when unset).
 */
public class RecognitionThread extends Thread {
    private static final String TAG = "[SpeechSDK]RecognitionThread";
    private final RecognitionEngine engine;
    private final InputStream input;
    private final int frameSize;
    private volatile boolean stopped;
    private volatile boolean canceled;
    private volatile boolean finished;

    public RecognitionThread(RecognitionEngine engine, InputStream input, RecognizerParams params) {
        super("RecognitionThread");
        this.engine = engine;
        this.input = input;
        this.frameSize = params.vadMode > 0 ? params.vadMode : 640;
    }

    @Override
    public void run() {
        try {
            engine.start();
            byte[] buffer = new byte[frameSize];
            while (!stopped && !canceled) {
                int read = input.read(buffer, 0, buffer.length);
                if (read < 0) {
                    break;
                }
                if (read > 0) {
                    engine.feedAudio(Arrays.copyOf(buffer, read));
                }
            }
            if (canceled) {
                engine.cancel();
            } else {
                engine.stopAndWaitForResult();
            }
        } catch (IOException e) {
            DebugLogger.errorWithThrowable(TAG, "read audio failed", e);
            engine.cancel();
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                DebugLogger.debug(TAG, e.toString());
            }
            finished = true;
        }
    }

    public void stopListening() {
        stopped = true;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isFinished() {
        return finished;
    }
}
