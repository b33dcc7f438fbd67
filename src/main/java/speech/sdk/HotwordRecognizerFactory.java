package speech.sdk;

/**
 * Factory to create an HotwordRecognizer.
 */
public class HotwordRecognizerFactory {
    /**
     * Create an HotwordRecognizer.
     * @param type the type of hotword.
     * @return the HotwordRecognizer of given type.
     */
    public static HotwordRecognizer create(String type) {
        // Only these exact strings are accepted. Any other value, including other case, throws. A
        // null type throws NullPointerException.
        if (type.equals("HOTWORD_DSP")) {
            return new DspHotwordRecognizer();
        } else if (type.equals("HOTWORD_AP")) {
            return new ApHotwordRecognizer();
        } else {
            throw new RuntimeException("Unknown hotword type " + type);
        }
    }
}
