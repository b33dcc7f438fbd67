/*
 * Looks up database and table objects in one lazily created HealthGeneratedDatabaseHolder that
 * every caller shares. Each lookup turns a missing entry into an IllegalArgumentException naming
 * the class, so callers never receive null.
 */
package com.raizlabs.android.dbflow.config;

import speech.sdk.BaseDao;
import speech.sdk.Database;
import speech.sdk.DatabaseHolder;

/**
 * Finds the databases and tables of the generated holder, made on first use.
 */
public final class FlowManager {
    private static DatabaseHolder holder;

    private FlowManager() {
    }

    /**
     * Synchronized so that concurrent first calls create only one holder; every later call returns
     * that same instance.
     */
    private static synchronized DatabaseHolder getHolder() {
        if (holder == null) {
            holder = new HealthGeneratedDatabaseHolder();
        }
        return holder;
    }

    public static Database getDatabase(Class<?> databaseClass) {
        Database database = getHolder().getDatabase(databaseClass);
        if (database == null) {
            throw new IllegalArgumentException("No database " + databaseClass.getName());
        }
        return database;
    }

    public static <T> BaseDao<T> getInstanceAdapter(Class<T> model) {
        return getModelAdapter(model);
    }

    @SuppressWarnings("unchecked")
    public static <T> BaseDao<T> getModelAdapter(Class<T> model) {
        BaseDao<T> table = (BaseDao<T>) getHolder().getTable(model);
        if (table == null) {
            throw new IllegalArgumentException("No table for " + model.getName());
        }
        return table;
    }
}
