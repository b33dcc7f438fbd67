/*
 * Exposes an AudioRecord as an InputStream for bulk reads: the constructor starts recording, each
 * read returns the bytes AudioRecord delivered, and close stops and releases it.
 */
package speech.sdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.InputStream;

/**
 * 16-bit mono PCM from the microphone, read through AudioRecord; recording starts at creation and
 * ends at close.
 */
public class RecordStream extends InputStream {
    private final AudioRecord record;

    public RecordStream(int sampleRate, int bufferSize) {
        record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // A rejected rate or buffer size leaves the recorder uninitialized; it is released before
        // throwing so the microphone is not held.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new RuntimeException("AudioRecord is not initialized");
        }
        record.startRecording();
    }

    @Override
    public int read() throws IOException {
        throw new UnsupportedOperationException("Single-byte read not supported");
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = record.read(buffer, offset, length);
        // AudioRecord reports failures as negative codes; throwing keeps them from being taken as
        // -1, end of stream.
        if (read < 0) {
            throw new IOException("AudioRecord read error " + read);
        }
        return read;
    }

    @Override
    public void close() {
        record.stop();
        record.release();
    }
}
