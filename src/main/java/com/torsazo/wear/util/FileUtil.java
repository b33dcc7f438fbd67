package com.torsazo.wear.util;

import android.util.Pair;

/**
 * File name helpers.
 */
public class FileUtil {

    /**
     * "name.ext" as ("name", ".ext"), split at the last dot of the last path segment; null for a
     * name with no extension.
     */
    public static Pair<String, String> splitExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot <= fileName.lastIndexOf('/') + 1) {
            return null;
        }
        return new Pair<>(fileName.substring(0, dot), fileName.substring(dot));
    }
}
