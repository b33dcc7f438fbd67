package speech.sdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Turns a file path into one path segment for a data-item path (URL-safe Base64 of its UTF-8
 * bytes).
 */
public class PathEncoder {

    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    public static String encode(String path) throws Exception {
        return Base64.encodeToString(path.getBytes(StandardCharsets.UTF_8), FLAGS);
    }

}
