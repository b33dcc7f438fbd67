/*
 * Static helpers for 16-bit little-endian PCM audio: converting bytes to samples, measuring a
 * chunk's RMS, turning that RMS into decibels above an adaptive noise floor, and appending raw or
 * encoded buffers to files in the debug log directory. computeRms feeds toDecibelAboveNoise. The
 * noise floor is one static value shared by every caller, so each call moves the baseline that the
 * next call sees.
 */
package speech.sdk;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioUtils {
    /**
     * Pairs bytes low byte first, so 0x34,0x12 gives 0x1234 and 0x00,0xFF gives -256. An odd
     * trailing byte is dropped.
     */
    public static short[] bytesToShorts(byte[] audioSegment) {
        short[] rawShorts = new short[audioSegment.length / 2];
        for (int i = 0; i < rawShorts.length; ++i) {
            rawShorts[i] = (short) ((audioSegment[i * 2] & 0xFF) | (audioSegment[i * 2 + 1] << 8) & 0xFF00);
        }
        return rawShorts;
    }

    /**
     * Appends to fileName.pcm or fileName_qN.speex rather than overwriting, so repeated dumps
     * under one name grow a single file. It does nothing unless debug logging is on or forceDump
     * is set, and it returns silently if the directory cannot be created.
     */
    public static void dumpAudio(byte[] bytes, String fileName, boolean isEncoded, int quality, boolean forceDump) {
        if (DebugLogger.isDebugEnabled() || forceDump) {
            try {
                String path = DebugLogger.logDirectory;
                if (!path.endsWith(File.separator)) {
                    path += File.separatorChar;
                }
                File pathFile = new File(path);
                if (!pathFile.exists() && !pathFile.mkdirs()) {
                    return;
                }
                String partialFileName;
                if (isEncoded) {
                    partialFileName = path + fileName + '_' + 'q' + quality + ".speex";
                } else {
                    partialFileName = path + fileName + ".pcm";
                }
                File file = new File(partialFileName);
                if (!file.exists()) {
                    file.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(file.getAbsoluteFile(), true);
                try {
                    fos.write(bytes);
                } finally {
                    fos.close();
                }
            } catch (IOException e) {
                Log.e("Audio Dump", "Exception", e);
            }
        }
    }

    private static float noiseLevel = 75f;

    public static void setNoiseLevel(float level) {
        noiseLevel = level;
    }

    public static float toDecibelAboveNoise(float rms){
        if (noiseLevel < rms) {
            // The floor climbs slowly (0.1% weight) toward louder input and falls fast (5% weight)
            // toward quieter input. For example, floor 75 and rms 750 give floor 75.675, a ratio
            // of about 9.91, and about 9.96 dB.
            noiseLevel = 0.999f * noiseLevel + 0.001f * rms;
        } else {
            noiseLevel = 0.95f * noiseLevel + 0.05f * rms;
        }

        if (noiseLevel <= 0.0 || rms / noiseLevel <= 0.000001) {
            return -120.0f;
        }

        float db = 10 * ((float) Math.log10(rms / noiseLevel));
        if (db < 0.0f) {
            db = 0.0f;
        }
        if (db > 60.0f) {
            db = 60.0f;
        }
        return db;
    }

    /**
     * len counts bytes and must be nonzero. Samples are read little-endian starting at offset, so
     * bytes 03 00 04 00 give (9+16)/2 = 12.5, whose root is about 3.54.
     */
    public static float computeRms(byte[] buf, int offset, int len) {
        if (len == 0) throw new IllegalArgumentException();
        float rms = 0.0f;
        for (int i = offset; i < offset + len; i += 2) {
            short s = 0;
            for (int j = 0; j < 2; ++j) {
                s |= (short) ((buf[i + j] & 0xff) << 8 * j);
            }
            rms += s * s;
        }
        rms /= len / 2;
        return (float) Math.sqrt(rms);
    }
}
