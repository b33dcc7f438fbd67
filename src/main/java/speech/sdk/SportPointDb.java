/*
 * A greenDAO session over the older sport database that holds one DAO for sessions and one for
 * points, built from the master's configs.
 */
package speech.sdk;

import android.database.sqlite.SQLiteDatabase;

import com.torsazo.health.companion.sport.data.db.v2.DbSportPointDao;
import com.torsazo.health.companion.sport.data.db.v2.DbSportSessionDao;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * The session of the older sport database: its session and point DAOs.
 */
public class SportPointDb extends AbstractDaoSession {
    private final DbSportSessionDao sessionDao;
    private final DbSportPointDao pointDao;

    public SportPointDb(SQLiteDatabase db, IdentityScopeType type,
                        Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Each config is cloned before its identity scope is set, so this session's scope does not
        // change the master's shared configs; daoConfigMap must hold both DAO classes.
        DaoConfig sessionConfig = daoConfigMap.get(DbSportSessionDao.class).clone();
        sessionConfig.initIdentityScope(type);
        DaoConfig pointConfig = daoConfigMap.get(DbSportPointDao.class).clone();
        pointConfig.initIdentityScope(type);
        sessionDao = new DbSportSessionDao(sessionConfig, this);
        pointDao = new DbSportPointDao(pointConfig, this);
        // Mapping each row class to its DAO lets the session's generic entity calls find the right
        // DAO.
        registerDao(SportSessionRow.class, sessionDao);
        registerDao(SportPointRow.class, pointDao);
    }

    public DbSportSessionDao getSessionDao() {
        return sessionDao;
    }

    public DbSportPointDao getPointDao() {
        return pointDao;
    }
}
