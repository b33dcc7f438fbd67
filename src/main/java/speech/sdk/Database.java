/*
 * Base for one SQLite database whose subclasses register tables and migrations.
 * getWritableDatabase opens the file named from getName at getVersion once, then returns the same
 * wrapper. A new file runs every table's creation SQL. A version rise runs the creation SQL again,
 * then the migrations whose version is above the old one and at most the new one.
 * executeTransaction runs work on that wrapper.
 */
package speech.sdk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A database: its tables, created on first open, and the migrations run when its version rises
 * (those of each version above the old one, in order).
 */
public abstract class Database {
    /** The work of one transaction. */
    public interface Transaction {
        void execute(DbWrapper db);
    }

    private final List<BaseDao<?>> tables = new ArrayList<>();
    /**
     * The TreeMap keeps versions ascending, so an upgrade applies migrations version by version,
     * and each version's migrations in the order added.
     */
    private final Map<Integer, List<DbMigration>> migrations = new TreeMap<>();
    private SQLiteOpenHelper helper;
    private DbWrapper wrapper;

    public abstract String getName();

    public abstract int getVersion();

    protected void addTable(DatabaseHolder holder, BaseDao<?> table) {
        tables.add(table);
        holder.putTable(table.getModelClass(), table);
    }

    protected void addMigration(int version, DbMigration migration) {
        List<DbMigration> list = migrations.get(version);
        if (list == null) {
            list = new ArrayList<>();
            migrations.put(version, list);
        }
        list.add(migration);
    }

    public synchronized DbWrapper getWritableDatabase() {
        if (wrapper == null) {
            // Registrations made after the first call have no effect, since the callbacks run only
            // when the helper first opens the file.
            helper = new SQLiteOpenHelper(AppContext.get(), getName() + ".db", null, getVersion()) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    for (BaseDao<?> table : tables) {
                        db.execSQL(table.getCreationSql());
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    // Creation runs first so that tables new since the old version exist before
                    // migrations touch them; the creation SQL must therefore accept tables that
                    // already exist.
                    onCreate(db);
                    DbWrapper w = new DbWrapper(db);
                    for (Map.Entry<Integer, List<DbMigration>> e : migrations.entrySet()) {
                        // Upgrading from 3 to 6 runs the lists for versions 4, 5 and 6.
                        if (e.getKey() > oldVersion && e.getKey() <= newVersion) {
                            for (DbMigration migration : e.getValue()) {
                                migration.migrate(w);
                            }
                        }
                    }
                }
            };
            wrapper = new DbWrapper(helper.getWritableDatabase());
        }
        return wrapper;
    }

    /**
     * Runs the work in one transaction, committed unless it throws.
     */
    public void executeTransaction(Transaction transaction) {
        DbWrapper db = getWritableDatabase();
        db.getDatabase().beginTransaction();
        try {
            transaction.execute(db);
            db.getDatabase().setTransactionSuccessful();
        } finally {
            db.getDatabase().endTransaction();
        }
    }
}
