/*
 * Supplies recorded audio in place of the microphone. Callers enqueue File or InputStream sources,
 * and openStream returns a stream that reads the next queued source after parsing its WAV header.
 * A one-permit semaphore allows only one such stream at a time: openStream takes the permit, and
 * the stream's close returns it, as does a failed open. Parsing the header sets the shared
 * sampleRate, byteRate and bitsPerSample fields, which the stream's read uses to pace output to
 * real time.
 */
package speech.sdk;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * Singleton for injecting audio from wave files or streams in place of the microphone.
 */
public class AudioInjector {

    private static AudioInjector instance;
    private ConcurrentLinkedQueue<Object> pendingFiles = new ConcurrentLinkedQueue<Object>();
    private DataInputStream currentStream; // Wave input stream
    private Semaphore streamPermits = new Semaphore(1); // for guaranting at most one InputStream delegation at a time
    private int sampleRate;
    private int byteRate;
    private int bitsPerSample;
    private boolean repeat;

    public synchronized static AudioInjector getInstance() {
        // The instance is created on first use.
        if (instance == null) {
            instance = new AudioInjector();
        }
        return instance;
    }

    // add File or InputStream
    public void enqueue(Object audiosource) {
        // Sources are taken in FIFO order by openNextFile, one for each DelegatedStream that is
        // opened.
        pendingFiles.add(audiosource);
        Log.d("AudioInjector", "enqueued audio file " + audiosource);
    }

    public AudioStream openStream() {
        try {
            // While another DelegatedStream is open, this waits until that stream's close releases
            // the permit.
            streamPermits.acquire(); // This blocks until the permit is available
            if (Log.isLoggable("AudioInjector", Log.DEBUG)) {
                Log.d("AudioInjector", "new injected stream provided");
            }
            return new DelegatedStream();
        } catch (InterruptedException e) {
            Log.e("AudioInjector", "interrupted while acquiring semaphore, returning null");
            return null;
        } catch (IOException e) {
            // The constructor failed after the permit was taken, and no stream exists to release
            // it later, so it is returned here.
            streamPermits.release();
            Log.e("AudioInjector", "Failed to open injected audio stream, returning null");
            return null;
        }
    }

    private static volatile boolean enabled = false;
    
    /**
     * Enabled with verbose logging on a non-user build, when the checker reports so,
     * or when enabled explicitly.
     */
    public static boolean isEnabled() {
        // Build.TYPE "user" marks release builds, so verbose logging alone enables injection only
        // on other build types.
        return (Log.isLoggable("AudioInjector", Log.VERBOSE) && !Build.TYPE.equals("user")) 
                || RobolectricChecker.isRobolectric()
                || enabled;
    }
    

    /**
     * Reads through the injector's shared currentStream, so the open source, its format fields and
     * its end-of-file state belong to the injector, not to this object.
     */
    class DelegatedStream extends AudioStream {

        public DelegatedStream() throws IOException {
            // Opens only the next queued source. When it ends, reads return -1 instead of moving
            // on to later sources. With an empty queue, currentStream keeps its current value.
            openNextFile();
        }

        @Override
        public int read() throws IOException {
            // Returns -1 when no file is open or the file has ended.
            int ret = -1;
            if (currentStream != null) {
                int read = currentStream.read();
                if (read == -1) {
                    // Closing also nulls currentStream, so every later read returns -1 at once.
                    closeCurrentStream();
                } else {
                    ret = read;
                }
            }
            Log.w("AudioInjector", "read of single byte called, unexpected!");
            return ret;
        }

        @Override
        public int read(byte[] buffer, int offset, int byteCount) throws IOException {
            long startTime = SystemClock.uptimeMillis();
            int readSize = byteCount;
            int sleepMillisec = (int) (readSize * 1000L / 16000);
            // The requested range is zero-filled first, so bytes a short or end-of-file read
            // leaves unfilled come out as silence while the full count is returned.
            Arrays.fill(buffer, offset, offset + byteCount, (byte) 0);
            if (currentStream != null) {
                if (currentStream.read(buffer, offset, readSize) == -1) {
                    closeCurrentStream();
                    if (Log.isLoggable("AudioInjector", Log.DEBUG)) {
                        Log.d("AudioInjector", "Reached EOF of audio file to inject");
                    }
                }
                // pace the reads to the real-time rate of the audio
                long intervalMillis = readSize * 1000L / (sampleRate * (bitsPerSample / 8));
                if (Log.isLoggable("AudioInjector", Log.DEBUG)) {
                    Log.d("AudioInjector", String.format(
                            "Sent injected audio, size = %d, interval = %d", byteCount,
                            intervalMillis));
                }
                // Time already spent reading is subtracted: a read that took 30 ms of a 100 ms
                // interval sleeps 70 ms, and a read slower than the interval does not sleep.
                long timeRemaining = intervalMillis - (SystemClock.uptimeMillis() - startTime);
                if (timeRemaining > 0) {
                    SystemClock.sleep(timeRemaining);
                }
                // Returned even when this read hit end of file; the next call sees currentStream
                // null and returns -1.
                return readSize;
            }
            return -1;
        }

        @Override
        public void close() throws IOException {
            try {
                if (currentStream != null) {
                    Log.i("AudioInjector", "stream closed before audio file is fully read");
                    closeCurrentStream();
                }
                if (Log.isLoggable("AudioInjector", Log.DEBUG)) {
                    Log.d("AudioInjector", "DelegatedStream closed");
                }
            } catch (Throwable t) {
                if (Log.isLoggable("AudioInjector", Log.DEBUG)) {
                    Log.d("AudioInjector", "DelegatedStream closed");
                }
            } finally {
                // The permit is released even if closing throws, so a later openStream does not
                // block forever.
                streamPermits.release();
            }
        }

        @Override
        public int getSampleRate() {
            // Reflects the header of the most recently opened source, because the field is shared
            // by all streams.
            return AudioInjector.this.sampleRate;
        }
    }

    /**
     * read and close test currentStream for null to decide whether a source is still open, so it
     * must be nulled after closing.
     */
    private void closeCurrentStream() throws IOException {
        currentStream.close();
        currentStream = null;
    }

    private void openNextFile() throws IOException {
        Object audiosource = pendingFiles.poll();
        if (audiosource != null) {
            if (audiosource instanceof File) {
                currentStream = new DataInputStream(new FileInputStream((File) audiosource));
            } else if (audiosource instanceof InputStream) {
                currentStream = new DataInputStream((InputStream) audiosource);
            }
            try {
                // A wrong tag is not an exception: readWavHeader closes the source and returns,
                // leaving currentStream null. Only I/O errors from the header reads reach this
                // handler, which closes the source and rethrows to openStream.
                readWavHeader();
            } catch (IOException e) {
                if (currentStream != null) {
                    closeCurrentStream();
                }
                throw e;
            }
            if (repeat) {
                enqueue(audiosource);
            }
        }
    }

    /**
     * Reads the header fields in fixed order: RIFF tag, size, WAVE tag, "fmt " tag, the format
     * fields, "data" tag, then size. Any tag mismatch closes the source and returns early.
     */
    private void readWavHeader() throws IOException {
        byte[] fourBytes = new byte[4];
        // A read that returns fewer than four bytes near the end of the stream is handled like a
        // wrong tag.
        if (currentStream.read(fourBytes) < fourBytes.length
                || !(new String(fourBytes)).equals("RIFF")) {
            Log.w("AudioInjector", "Error reading header \"RIFF\", file ignored");
            closeCurrentStream();
            return;
        }

        int chunkSize = currentStream.readInt();

        if (currentStream.read(fourBytes) < fourBytes.length
                || !(new String(fourBytes)).equals("WAVE")) {
            Log.w("AudioInjector", "Error reading header \"WAVE\", file ignored");
            closeCurrentStream();
            return;
        }

        if (currentStream.read(fourBytes) < fourBytes.length
                || !(new String(fourBytes)).equals("fmt ")) {
            Log.w("AudioInjector", "Error reading header \"fmt \", file ignored");
            closeCurrentStream();
            return;
        }

        int subChunk1Size = currentStream.readInt();

        // multi-byte header fields are little-endian
        int audioFormat = currentStream.readShort();
        int numChannels = currentStream.readShort();
        // DataInputStream reads big-endian, so bytes 80 3E 00 00 arrive as 0x803E0000; reversing
        // them gives 0x00003E80, which is 16000.
        sampleRate = Integer.reverseBytes(currentStream.readInt());
        byteRate = Integer.reverseBytes(currentStream.readInt());
        int blockAlign = currentStream.readShort();
        // Short.reverseBytes turns 16 bits stored little-endian, read as 0x1000, into 16 before
        // the value is widened to int.
        bitsPerSample = Short.reverseBytes(currentStream.readShort());

        if (Log.isLoggable("AudioInjector", Log.VERBOSE)) {
            Log.v("AudioInjector", "sampleRate=" + sampleRate + " byteRate=" + byteRate
                    + " bitPerSample=" + bitsPerSample);
        }

        if (currentStream.read(fourBytes) < fourBytes.length
                || !(new String(fourBytes)).equals("data")) {
            Log.w("AudioInjector", "Error reading header \"data\", file ignored");
            closeCurrentStream();
            return;
        }

        // After this read the stream is positioned at the sample data, so DelegatedStream reads
        // return PCM bytes.
        int subChunk2Size = currentStream.readInt();
    }
}
