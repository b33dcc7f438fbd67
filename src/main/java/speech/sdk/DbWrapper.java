/*
 * Passes each Filter call straight to the wrapped SQLiteDatabase, so migration steps written
 * against Filter run on the real database.
 */
package speech.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * A Filter over an Android SQLiteDatabase.
 */
public class DbWrapper implements Filter {
    private final SQLiteDatabase db;

    public DbWrapper(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public void execSql(String sql) {
        db.execSQL(sql);
    }

    @Override
    public Cursor rawQuery(String sql, String[] args) {
        return db.rawQuery(sql, args);
    }

    @Override
    public SQLiteStatement compileStatement(String sql) {
        return db.compileStatement(sql);
    }

    /**
     * Package-private, so only code in this package can reach the database itself.
     */
    SQLiteDatabase getDatabase() {
        return db;
    }
}
