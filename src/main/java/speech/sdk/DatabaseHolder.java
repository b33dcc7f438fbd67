/*
 * Registry mapping classes to type converters, databases and tables; Database.addTable fills the
 * table map by model class. A lookup of an unregistered class returns null, and registering a
 * class again replaces its entry.
 */
package speech.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * The type converters, databases and tables that a generated holder registers.
 */
public abstract class DatabaseHolder {
    /**
     * Protected with no put method here, so only subclasses fill it.
     */
    protected final Map<Class<?>, TypeConverter> typeConverters = new HashMap<>();
    private final Map<Class<?>, Database> databases = new HashMap<>();
    private final Map<Class<?>, BaseDao<?>> tables = new HashMap<>();

    public void putDatabase(Class<?> databaseClass, Database database) {
        databases.put(databaseClass, database);
    }

    public Database getDatabase(Class<?> databaseClass) {
        return databases.get(databaseClass);
    }

    void putTable(Class<?> model, BaseDao<?> table) {
        tables.put(model, table);
    }

    public BaseDao<?> getTable(Class<?> model) {
        return tables.get(model);
    }

    public TypeConverter getTypeConverter(Class<?> type) {
        return typeConverters.get(type);
    }
}
