package speech.sdk;

/**
 * The logger of the trackers.
 */
public class TrackLogger extends Logger {
}
