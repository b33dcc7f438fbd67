package speech.sdk;

import com.torsazo.speech.RecognizerParams;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a recognition's audio in a voice activity detector. The signal-to-noise detector takes a
 * read 10 dB or more above the noise floor as speech: no speech within the max speech timeout
 * is leading silence, and silence for the silence timeout after speech is trailing silence; either
 * ends the stream.
 */
public class VadFactory {
    private static final float SPEECH_DB = 10f;

    public static InputStream createVad(AudioStream source, VadListener listener, RecognizerParams params) {
        return new SnrVadStream(source, listener);
    }

    static class SnrVadStream extends AudioStream {
        private final AudioStream source;
        private final VadListener listener;
        private long audioMs, lastSpeechMs = -1;
        private boolean ended;

        SnrVadStream(AudioStream source, VadListener listener) {
            this.source = source;
            this.listener = listener;
        }

        @Override
        public int getSampleRate() {
            return source.getSampleRate();
        }

        @Override
        public int read() throws IOException {
            throw new UnsupportedOperationException("Single-byte read not supported");
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (ended) {
                return -1;
            }
            int read = source.read(buffer, offset, length);
            if (read <= 0) {
                return read;
            }
            audioMs += read * 1000L / (2L * getSampleRate());
            float db = AudioUtils.toDecibelAboveNoise(AudioUtils.computeRms(buffer, offset, read));
            if (db >= SPEECH_DB) {
                if (lastSpeechMs < 0) {
                    listener.onSpeechStart();
                }
                lastSpeechMs = audioMs;
            } else if (lastSpeechMs < 0 && audioMs >= DeviceConfig.getMaxSpeechTimeout()) {
                ended = true;
                listener.onLeadingSilence();
            } else if (lastSpeechMs >= 0 && audioMs - lastSpeechMs >= DeviceConfig.getSilenceTimeout()) {
                ended = true;
                listener.onTrailingSilence();
            }
            return read;
        }

        @Override
        public void close() throws IOException {
            source.close();
        }
    }
}
