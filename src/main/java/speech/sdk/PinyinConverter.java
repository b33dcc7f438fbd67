/*
 * Converts Chinese text to pinyin through one lazily created ICU transliterator, shared behind a
 * synchronized method. toPinyin joins the syllables without spaces, while toInitials keeps the
 * first letter of each. A null text gives an empty string in both.
 */
package speech.sdk;

import android.icu.text.Transliterator;

/**
 * Chinese characters to toneless lower-case pinyin, through ICU's Han-Latin transliterator; other
 * letters pass through.
 */
public class PinyinConverter {
    private static Transliterator transliterator;

    private static synchronized String syllables(String text) {
        if (transliterator == null) {
            // The rules run in order: Han to Latin, Latin to plain ASCII (which drops the tone
            // marks), then lower case.
            transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
        }
        return transliterator.transliterate(text).trim();
    }

    /**
     * "张三" gives "zhangsan".
     */
    public static String toPinyin(String text) {
        // The transliterator separates syllables with spaces, and removing all whitespace joins
        // them.
        return text == null ? "" : syllables(text).replaceAll("\\s+", "");
    }

    /**
     * "张三" gives "zs".
     */
    public static String toInitials(String text) {
        StringBuilder initials = new StringBuilder();
        if (text != null) {
            for (String syllable : syllables(text).split("\\s+")) {
                // Splitting an empty result yields one empty piece, which is skipped here.
                if (!syllable.isEmpty()) {
                    initials.append(syllable.charAt(0));
                }
            }
        }
        return initials.toString();
    }
}
