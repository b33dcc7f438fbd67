package com.torsazo.harness;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The host's media store (content://media): rows the test adds under a table path such as
 * external/audio/media, answered with the columns asked for; a row's own URI (table/_id) gives it
 * alone.
 */
public class MediaStoreRows extends ContentProvider {
    private static final List<Map.Entry<String, Map<String, Object>>> rows = new ArrayList<>();

    public static void install() {
        rows.clear();
        Robolectric.setupContentProvider(MediaStoreRows.class, "media");
    }

    public static void add(Uri table, Map<String, Object> row) {
        rows.add(new java.util.AbstractMap.SimpleEntry<>(table.getPath(), row));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String path = uri.getPath();
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> row : rows) {
            if (row.getKey().equals(path) || path.equals(row.getKey() + "/" + row.getValue().get("_id"))) {
                found.add(row.getValue());
            }
        }
        String[] columns = projection != null ? projection
                : found.isEmpty() ? new String[]{"_id"} : found.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
