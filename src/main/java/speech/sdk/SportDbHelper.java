/*
 * Wires the older sport database's two greenDAO tables, sessions and points, into a DAO master and
 * opens sessions over it. The same SCHEMA_VERSION goes to SQLiteOpenHelper and to the master.
 */
package speech.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torsazo.health.companion.sport.data.db.v2.DbSportPointDao;
import com.torsazo.health.companion.sport.data.db.v2.DbSportSessionDao;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * The DaoMaster of the older sport database, whose sessions and points Migration1012 copies into
 * fitness.db.
 */
public class SportDbHelper extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 2;

    public static class SportDbOpenHelper extends SQLiteOpenHelper {
        public SportDbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            DbSportSessionDao.createTable(db, false);
            // false means no IF NOT EXISTS, and onCreate runs only when the database file has no
            // schema yet.
            DbSportPointDao.createTable(db, false);
        }

        /**
         * Upgrades do nothing here, so the tables stay as they are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public SportDbHelper(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Both registrations are needed, since SportPointDb looks up each DAO class in
        // daoConfigMap.
        registerDaoClass(DbSportSessionDao.class);
        registerDaoClass(DbSportPointDao.class);
    }

    @Override
    public SportPointDb newSession() {
        return new SportPointDb(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public SportPointDb newSession(IdentityScopeType type) {
        return new SportPointDb(db, type, daoConfigMap);
    }
}
