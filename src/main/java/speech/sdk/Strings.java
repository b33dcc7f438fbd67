/*
 * Thin wrappers over Guava. checkNotNull throws NullPointerException on null and otherwise returns
 * the value; checkNotEmpty throws IllegalArgumentException for a null or empty string.
 */
package speech.sdk;

import com.google.common.base.Preconditions;

/**
 * Argument checks, by Guava's Preconditions.
 */
public class Strings {

    public static <T> T checkNotNull(T value) {
        return Preconditions.checkNotNull(value);
    }

    public static <T> T checkNotNull(T value, String message) {
        return Preconditions.checkNotNull(value, message);
    }

    public static String checkNotEmpty(String value) {
        Preconditions.checkArgument(!com.google.common.base.Strings.isNullOrEmpty(value),
                "String must not be empty.");
        return value;
    }
}
