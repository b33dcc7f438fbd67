/*
 * Wraps a cursor to read the current row's columns by name; the caller positions and closes the
 * cursor.
 */
package speech.sdk;

import android.database.Cursor;

/**
 * Reads the current row of a cursor by column name.
 */
public class Cursor2 {
    private final Cursor cursor;

    public Cursor2(Cursor cursor) {
        this.cursor = cursor;
    }

    public int getInt(String column) {
        // Throws IllegalArgumentException for a missing column, while the other getters fall back
        // to a default or null.
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    public int getIntOrDefault(String column, int defaultValue) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? defaultValue : cursor.getInt(index);
    }

    public String getString(String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }
}
