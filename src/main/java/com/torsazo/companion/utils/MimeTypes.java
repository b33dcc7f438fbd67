package com.torsazo.companion.utils;

import android.webkit.MimeTypeMap;

/** The MIME type of a file extension (without the dot), or null when none is known. */
public class MimeTypes {

    public static String fromExtension(String extension) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
