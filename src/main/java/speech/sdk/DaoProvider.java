/*
 * Creates the session's two DAOs from the master's shared configs and registers each under its
 * entity class. Each config is cloned and given its own identity scope of the requested type, so
 * sessions do not share cached entities. clear empties both caches.
 */
package speech.sdk;

import android.database.sqlite.SQLiteDatabase;

import com.torsazo.fitness.core.data.db.gen.DbSportPointDao;
import com.torsazo.fitness.core.data.db.gen.DbSportRecordDao;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * The session over fitness.db: one DAO per table (RECORD, POINT), made by DaoMaster.newSession.
 */
public class DaoProvider extends AbstractDaoSession {

    private final DaoConfig recordDaoConfig;
    private final DaoConfig pointDaoConfig;
    private final DbSportRecordDao recordDao;
    private final DbSportPointDao pointDao;

    public DaoProvider(SQLiteDatabase db, IdentityScopeType type,
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Cloned so that initIdentityScope does not change the master's config, which other
        // sessions also use.
        recordDaoConfig = daoConfigMap.get(DbSportRecordDao.class).clone();
        recordDaoConfig.initIdentityScope(type);
        pointDaoConfig = daoConfigMap.get(DbSportPointDao.class).clone();
        pointDaoConfig.initIdentityScope(type);
        recordDao = new DbSportRecordDao(recordDaoConfig, this);
        pointDao = new DbSportPointDao(pointDaoConfig, this);
        registerDao(DbSportRecord.class, recordDao);
        registerDao(DbSportPoint.class, pointDao);
    }

    /**
     * Drops cached entities from both identity scopes; rows in the database are not touched.
     */
    public void clear() {
        recordDaoConfig.getIdentityScope().clear();
        pointDaoConfig.getIdentityScope().clear();
    }

    public DbSportRecordDao getRecordDao() {
        return recordDao;
    }

    public DbSportPointDao getPointDao() {
        return pointDao;
    }
}
