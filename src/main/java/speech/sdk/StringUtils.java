/*
 * Small string helpers: emptiness checks, content comparison across CharSequence types, random
 * UUID strings and a digit test.
 */
package speech.sdk;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.UUID;
import java.util.regex.Pattern;

public class StringUtils {
    /**
     * Only null or zero length counts as empty here; a String argument resolves to the overload
     * below, which also treats whitespace as empty.
     */
    public static boolean isEmpty(@Nullable CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * Two nulls are equal through the identity check, and one null gives false. Pairs that are not
     * both Strings, such as a StringBuilder and a String, are compared char by char after the
     * length check.
     */
    public static boolean contentEquals(CharSequence c1, CharSequence c2) {
        if(c1 == c2) {
            return true;
        } else if(c1 != null && c2 != null) {
            int length = c1.length();
            if(length != c2.length()) {
                return false;
            } else if(c1 instanceof String && c2 instanceof String) {
                return c1.equals(c2);
            } else {
                for(int i = 0; i < length; ++i) {
                    if(c1.charAt(i) != c2.charAt(i)) {
                        return false;
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }

    public static boolean isEmpty(String str) {
        return str == null || str.trim().equals("");
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    private static final Pattern DIGIT_PATTERN = Pattern.compile("([0-9])");

    public static boolean containsDigit(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // Finds an ASCII digit anywhere in the text; for example "ab3" gives true.
        return DIGIT_PATTERN.matcher(text).find();
    }
}
