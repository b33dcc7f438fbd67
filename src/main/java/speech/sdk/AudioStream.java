package speech.sdk;

import java.io.InputStream;

/**
 * Audio input stream that reports its sample rate.
 */
public abstract class AudioStream extends InputStream {

    /**
     * Gets the sample rate of the audio.
     */
    public abstract int getSampleRate();
}
