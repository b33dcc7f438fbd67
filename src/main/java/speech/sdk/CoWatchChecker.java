package speech.sdk;

import java.util.Locale;

/**
 * CoWatch is a partner edition of the watch, told apart by its model name; its setup pages use
 * their own texts.
 */
public class CoWatchChecker {

    public static boolean isCoWatch(String model) {
        return model != null && model.toLowerCase(Locale.US).contains("cowatch");
    }
}
