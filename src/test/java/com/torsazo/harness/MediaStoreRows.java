package com.torsazo.harness;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's media store (content://media): rows the test adds under a table path such as
 * external/audio/media, answered with the columns asked for; a row's own URI (table/_id) gives it
 * alone, and a selection's column=value terms pick rows; an insert adds a row (with a new file
 * under Pictures/ when it names none), and a row's file opens. It also stands in for the
 * contacts, call log and calendar providers.
 */
public class MediaStoreRows extends ContentProvider {
    private static final List<Map.Entry<String, Map<String, Object>>> rows = new java.util.concurrent.CopyOnWriteArrayList<>();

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
            if ((row.getKey().equals(path) || path.equals(row.getKey() + "/" + row.getValue().get("_id")))
                    && selected(row.getValue(), selection, args)) {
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

    /**
     * Whether row meets the selection's terms (joined by AND) of the form column=value or
     * column=?; other terms are not checked.
     */
    private static boolean selected(Map<String, Object> row, String selection, String[] args) {
        int arg = 0;
        for (String term : selection == null ? new String[0] : selection.split("(?i)\\s+and\\s+")) {
            Matcher equal = EQUAL.matcher(term);
            if (equal.matches() && !(equal.group(2).equals("?") ? args[arg] : equal.group(2).replace("'", ""))
                    .equals(String.valueOf(row.get(equal.group(1))))) {
                return false;
            }
            arg += term.length() - term.replace("?", "").length();
        }
        return true;
    }

    private static final Pattern EQUAL = Pattern.compile("\\s*(\\w+)\\s*=\\s*(\\?|'[^']*'|[\\w.+-]+)\\s*");

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Map<String, Object> row = new java.util.HashMap<>();
        for (String key : values.keySet()) {
            row.put(key, values.get(key));
        }
        long id = 1;
        synchronized (rows) {
            for (Map.Entry<String, Map<String, Object>> other : rows) {
                if (other.getValue().get("_id") instanceof Number) {
                    id = Math.max(id, ((Number) other.getValue().get("_id")).longValue() + 1);
                }
            }
            row.put("_id", id);
            // a new file of the store (MediaStore.insertImage writes the picture into it)
            row.putIfAbsent("_data", new File(Environment.getExternalStorageDirectory(), "Pictures/" + id + ".jpg").getPath());
            add(uri, row);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /** A row's file (its _data), as the store opens it for reading or writing. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        for (Map.Entry<String, Map<String, Object>> row : rows) {
            if (uri.getPath().equals(row.getKey() + "/" + row.getValue().get("_id")) && row.getValue().get("_data") != null) {
                File file = new File(String.valueOf(row.getValue().get("_data")));
                file.getParentFile().mkdirs();
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            }
        }
        throw new FileNotFoundException(uri.toString());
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
