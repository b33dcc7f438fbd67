package speech.sdk;

/**
 * Config values with a fallback: a value that is absent (null) gives the default.
 */
public class ValueUtils {

    public static <T> T orDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
}
