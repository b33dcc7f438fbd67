package speech.sdk;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Puts text in the form names are compared in: full-width forms folded (NFKC), lower case, and
 * each run of white space replaced by the given separator.
 */
public class TextNormalizer {
    public static final TextNormalizer defaultInstance = new TextNormalizer();

    public String normalize(String text, String separator) {
        if (text == null) {
            return "";
        }
        String folded = Normalizer.normalize(text, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT).trim();
        return folded.replaceAll("\\s+", separator);
    }
}
