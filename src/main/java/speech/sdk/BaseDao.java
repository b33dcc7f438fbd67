package speech.sdk;

import android.database.sqlite.SQLiteStatement;

/**
 * Maps one model class to its table: its SQL, how a model is bound to a statement and read from
 * a row. The generated tables come in two flavours that name the same steps differently; each
 * pair of names below falls back on the other, and a table overrides one of each pair.
 */
public abstract class BaseDao<T> {
    private final Database database;

    public BaseDao(Database database) {
        this.database = database;
    }

    public Database getDatabase() {
        return database;
    }

    public abstract String getTableName();

    public abstract String getInsertSql();

    public abstract String getUpdateSql();

    public abstract Number getId(T model);

    public abstract void setId(T model, Number id);

    public Class<T> getModelClass() {
        return getRecordClass();
    }

    public Class<T> getRecordClass() {
        return getModelClass();
    }

    public T createNewModel() {
        return createRecord();
    }

    public T createRecord() {
        return createNewModel();
    }

    public String getInsertWithIdSql() {
        return getInsertSqlWithId();
    }

    public String getInsertSqlWithId() {
        return getInsertWithIdSql();
    }

    public String getCreationSql() {
        return getCreateTableSql();
    }

    public String getCreateTableSql() {
        return getCreationSql();
    }

    /** Binds the columns other than the id at start+1 onwards. */
    public void bindValuesAt(StatementBinder s, T model, int start) {
        bindFieldsAt(s, model, start);
    }

    public void bindFieldsAt(StatementBinder s, T model, int start) {
        bindValuesAt(s, model, start);
    }

    /** Binds the parameters of getInsertWithIdSql. */
    public void bindId(StatementBinder s, T model) {
        bindInsertValues(s, model);
    }

    public void bindInsertValues(StatementBinder s, T model) {
        bindId(s, model);
    }

    /** Binds the parameters of getUpdateSql. */
    public void bindInsert(StatementBinder s, T model) {
        bindUpdateValues(s, model);
    }

    public void bindUpdateValues(StatementBinder s, T model) {
        bindInsert(s, model);
    }

    public void loadFromCursor(Cursor2 cursor, T model) {
        readRecord(cursor, model);
    }

    public void readRecord(Cursor2 cursor, T model) {
        loadFromCursor(cursor, model);
    }

    public boolean exists(T model, Filter filter) {
        return matchesRecord(model, filter);
    }

    public boolean matchesRecord(T model, Filter filter) {
        return exists(model, filter);
    }

    public Query2 getPrimaryCondition(T model) {
        return buildIdQuery(model);
    }

    public Query2 buildIdQuery(T model) {
        return getPrimaryCondition(model);
    }

    public Mapper<T> createMapper() {
        return createListModelLoader();
    }

    public Mapper<T> createListModelLoader() {
        return new RecordMapper<>();
    }

    /**
     * Updates the row of a stored model, else inserts it and takes the new row id.
     */
    public void save(T model) {
        Filter db = database.getWritableDatabase();
        if (exists(model, db)) {
            SQLiteStatement statement = db.compileStatement(getUpdateSql());
            try {
                bindInsert(new StatementBinder(statement), model);
                statement.executeUpdateDelete();
            } finally {
                statement.close();
            }
        } else {
            SQLiteStatement statement = db.compileStatement(getInsertSql());
            try {
                bindValuesAt(new StatementBinder(statement), model, 0);
                setId(model, statement.executeInsert());
            } finally {
                statement.close();
            }
        }
    }
}
