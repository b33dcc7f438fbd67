/*
 * Holds a fixed-size byte array allocated at construction, sized by the caller or to 96000 bytes
 * by default.
 */
package speech.sdk;

public class AudioBuffer {
    public int size = 0;
    private byte[] buffer;
    private int readPos = 0;
    private int writePos = 0;
    private int lastIndex = -1;

    public AudioBuffer(int defaultSize) {
        size = defaultSize;
        buffer = new byte[size];
    }

    public AudioBuffer() {
        this(96000);
    }

}
