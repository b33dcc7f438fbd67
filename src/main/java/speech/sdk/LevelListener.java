package speech.sdk;

/**
 * Told the sound level, in decibels above noise, of each chunk of audio read.
 */
public interface LevelListener {
    void onLevel(float level);
}
