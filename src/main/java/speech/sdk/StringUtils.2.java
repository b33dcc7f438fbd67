package speech.sdk;

import android.text.TextUtils;

import java.util.UUID;
import java.util.regex.Pattern;

public class StringUtils {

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
        return DIGIT_PATTERN.matcher(text).find();
    }
}
