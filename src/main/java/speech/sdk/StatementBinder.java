/*
 * Wraps one SQLiteStatement so the table classes can bind values by one-based index. Ints are
 * widened to long, and strings go through a null check that binds SQL NULL instead.
 */
package speech.sdk;

import android.database.sqlite.SQLiteStatement;

/**
 * Binds the parameters of a compiled statement.
 */
public class StatementBinder {
    private final SQLiteStatement statement;

    public StatementBinder(SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindInt(int index, int value) {
        statement.bindLong(index, value);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    /**
     * Delegates to bindStringOrNull, so a null here binds NULL rather than failing.
     */
    public void bindString(int index, String value) {
        bindStringOrNull(index, value);
    }

    public void bindStringOrNull(int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }
}
