package speech.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torsazo.fitness.core.data.db.gen.DbSportPointDao;
import com.torsazo.fitness.core.data.db.gen.DbSportRecordDao;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of fitness.db (schema 1014): creates the RECORD and POINT tables and opens sessions.
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1014;

    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        DbSportRecordDao.createTable(db, ifNotExists);
        DbSportPointDao.createTable(db, ifNotExists);
    }

    /**
     * Opens the database at SCHEMA_VERSION; a new database gets every table, and upgrades are left
     * to the subclass.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createAllTables(db, false);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(DbSportRecordDao.class);
        registerDaoClass(DbSportPointDao.class);
    }

    public DaoProvider newSession() {
        return new DaoProvider(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoProvider newSession(IdentityScopeType type) {
        return new DaoProvider(db, type, daoConfigMap);
    }
}
