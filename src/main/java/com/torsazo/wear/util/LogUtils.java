package com.torsazo.wear.util;

/**
 * speech.sdk.LogUtils with the tag helper of the wearable services.
 */
public class LogUtils extends speech.sdk.LogUtils {
    private static final int MAX_TAG_LENGTH = 23;

    /** The name as a log tag, cut to the length android.util.Log.isLoggable accepts. */
    public static String makeLogTag(String name) {
        return name.length() > MAX_TAG_LENGTH ? name.substring(0, MAX_TAG_LENGTH) : name;
    }
}
