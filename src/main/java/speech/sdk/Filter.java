package speech.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * The open database that queries, statements and migrations run on.
 */
public interface Filter {
    void execSql(String sql);

    Cursor rawQuery(String sql, String[] args);

    SQLiteStatement compileStatement(String sql);
}
