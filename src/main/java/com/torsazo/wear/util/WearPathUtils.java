package com.torsazo.wear.util;

import android.net.Uri;

import java.util.List;

/**
 * Paths and uris of data items and messages: wear://node/path, where a feature keeps its items
 * under /feature/...
 */
public class WearPathUtils {

    /**
     * wear://nodeId/path; an empty node id leaves the node open (any node).
     */
    public static Uri wearUri(String nodeId, String path) {
        return new Uri.Builder().scheme("wear").authority(nodeId).path(path).build();
    }

    public static String pathWithFeature(String feature, String path) {
        return "/" + feature + (path.startsWith("/") ? path : "/" + path);
    }

    public static boolean isForFeature(Uri uri, String feature) {
        if (uri == null) {
            return false;
        }
        List<String> segments = uri.getPathSegments();
        return !segments.isEmpty() && segments.get(0).equals(feature);
    }
}
