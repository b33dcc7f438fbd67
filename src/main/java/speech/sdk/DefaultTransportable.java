package speech.sdk;

/**
 * Dummy class.
 */
public class DefaultTransportable implements Transportable {
}
