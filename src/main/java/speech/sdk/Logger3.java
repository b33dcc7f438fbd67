package speech.sdk;

/**
 * The card SDK logger under the name the card reader and session classes use.
 */
public class Logger3 extends SdkLogger {
}
