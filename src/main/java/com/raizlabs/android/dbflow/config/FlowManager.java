package com.raizlabs.android.dbflow.config;

import speech.sdk.BaseDao;
import speech.sdk.Database;
import speech.sdk.DatabaseHolder;

/**
 * Finds the databases and tables of the generated holder, made on first use. The callers use the
 * short names: c is getDatabase, g getInstanceAdapter and h getModelAdapter.
 */
public final class FlowManager {
    private static DatabaseHolder holder;

    private FlowManager() {
    }

    private static synchronized DatabaseHolder getHolder() {
        if (holder == null) {
            holder = new HealthGeneratedDatabaseHolder();
        }
        return holder;
    }

    public static Database c(Class<?> databaseClass) {
        Database database = getHolder().getDatabase(databaseClass);
        if (database == null) {
            throw new IllegalArgumentException("No database " + databaseClass.getName());
        }
        return database;
    }

    public static <T> BaseDao<T> g(Class<T> model) {
        return h(model);
    }

    @SuppressWarnings("unchecked")
    public static <T> BaseDao<T> h(Class<T> model) {
        BaseDao<T> table = (BaseDao<T>) getHolder().getTable(model);
        if (table == null) {
            throw new IllegalArgumentException("No table for " + model.getName());
        }
        return table;
    }
}
