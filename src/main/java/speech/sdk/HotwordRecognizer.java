/*
 * Adds nothing to StreamProvider; both hotword recognizers implement it.
 */
package speech.sdk;

public interface HotwordRecognizer extends StreamProvider {
}
