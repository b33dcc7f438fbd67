/*
 * Builds SQL text on the table named by FlowManager's model adapter, collects condition values in
 * placeholder order, and runs the statement on a Filter, by default the model database's writable
 * handle. The select and count starters only choose a SELECT head; from, delete and insert return
 * builders that hold the table, conditions and order until queryList, querySingle, count or
 * execute turns them into SQL. Each run builds a fresh argument list, so one builder can run more
 * than once.
 */
package speech.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds SELECT, DELETE and INSERT statements on the tables of FlowManager. Values always go in
 * as parameters.
 */
public class QueryBuilder {
    /**
     * True makes from emit SELECT COUNT(*) instead of SELECT *.
     */
    private final boolean count;

    private QueryBuilder(boolean count) {
        this.count = count;
    }

    /**
     * Selects whole rows; the columns given are not used to narrow the rows read.
     */
    public static QueryBuilder select(ColumnDef... columns) {
        return new QueryBuilder(false);
    }

    public static QueryBuilder selectCount() {
        return new QueryBuilder(true);
    }

    public static QueryBuilder selectCountOf() {
        return new QueryBuilder(true);
    }

    public <T> Where<T> from(Class<T> model) {
        return new Where<>(model, count ? "SELECT COUNT(*) FROM " : "SELECT * FROM ");
    }

    public static <T> Where<T> delete(Class<T> model) {
        return new Where<>(model, "DELETE FROM ");
    }

    public static <T> Insert<T> insert(Class<T> model) {
        return new Insert<>(model);
    }

    /**
     * The target of every run that is given no filter: the writable database of the model's
     * adapter.
     */
    static Filter defaultFilter(Class<?> model) {
        return FlowManager.getModelAdapter(model).getDatabase().getWritableDatabase();
    }

    /**
     * rawQuery takes only strings, so each value goes through String.valueOf: 5 becomes "5" and
     * null becomes the text "null".
     */
    static String[] toStrings(List<Object> args) {
        String[] strings = new String[args.size()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = String.valueOf(args.get(i));
        }
        return strings;
    }

    /**
     * Binds by 1-based position: Float and Double as REAL, other Numbers through longValue (a
     * BigDecimal 2.9 binds 2), null as NULL, anything else, Boolean included, as its toString
     * text.
     */
    static void bind(SQLiteStatement statement, List<Object> args) {
        for (int i = 0; i < args.size(); i++) {
            Object value = args.get(i);
            if (value == null) {
                statement.bindNull(i + 1);
            } else if (value instanceof Float || value instanceof Double) {
                statement.bindDouble(i + 1, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                statement.bindLong(i + 1, ((Number) value).longValue());
            } else {
                statement.bindString(i + 1, value.toString());
            }
        }
    }

    /**
     * Holds one statement's head, table model, AND group and ORDER BY text; where and and both add
     * to the same group.
     */
    public static class Where<T> {
        private final Class<T> model;
        private final String head;
        private final Query2 conditions = Query2.create();
        /**
         * Query2 always prints parentheses, so this flag keeps a builder without conditions from
         * emitting " WHERE ()".
         */
        private boolean hasConditions;
        private String order = "";

        Where(Class<T> model, String head) {
            this.model = model;
            this.head = head;
        }

        public Where<T> where(Condition condition) {
            return and(condition);
        }

        public Where<T> and(Condition condition) {
            conditions.and(condition);
            hasConditions = true;
            return this;
        }

        public Where<T> orderBy(ColumnDef column, boolean ascending) {
            // The first column opens the clause and later ones join with a comma: orderBy(a,
            // true).orderBy(b, false) gives " ORDER BY a ASC,b DESC" with each alias quoted.
            order += (order.isEmpty() ? " ORDER BY " : ",") + column.getAlias().getQuoted()
                    + (ascending ? " ASC" : " DESC");
            return this;
        }

        /**
         * appendTo adds each value to args in the order of its placeholder, so args lines up with
         * the SQL; the order text comes after WHERE.
         */
        private String toSql(String head, List<Object> args) {
            StringBuilder sql = new StringBuilder(head).append(FlowManager.getModelAdapter(model).getTableName());
            if (hasConditions) {
                sql.append(" WHERE ");
                conditions.appendTo(sql, args);
            }
            return sql.append(order).toString();
        }

        public List<T> queryList() {
            return queryList(defaultFilter(model));
        }

        public List<T> queryList(Filter filter) {
            return query(filter, "");
        }

        public T querySingle() {
            // LIMIT 1 is appended after ORDER BY, so the row returned is the first in the
            // requested order; no row gives null.
            List<T> list = query(defaultFilter(model), " LIMIT 1");
            return list.isEmpty() ? null : list.get(0);
        }

        private List<T> query(Filter filter, String limit) {
            List<Object> args = new ArrayList<>();
            String sql = toSql(head, args) + limit;
            Cursor cursor = filter.rawQuery(sql, toStrings(args));
            // The cursor is closed in finally, even when the mapper throws.
            try {
                BaseDao<T> dao = FlowManager.getModelAdapter(model);
                return dao.createMapper().map(dao, cursor);
            } finally {
                cursor.close();
            }
        }

        public long count() {
            return count(defaultFilter(model));
        }

        public long count(Filter filter) {
            List<Object> args = new ArrayList<>();
            // Always counts with its own head, whatever head the builder was made with, so it also
            // works on a delete builder.
            SQLiteStatement statement = filter.compileStatement(toSql("SELECT COUNT(*) FROM ", args));
            try {
                bind(statement, args);
                return statement.simpleQueryForLong();
            } finally {
                statement.close();
            }
        }

        public boolean hasData(Filter filter) {
            return count(filter) > 0;
        }

        public void execute() {
            execute(defaultFilter(model));
        }

        public void execute(Filter filter) {
            List<Object> args = new ArrayList<>();
            // Runs head and conditions with no limit, as used for DELETE; the affected-row count
            // from executeUpdateDelete is dropped.
            SQLiteStatement statement = filter.compileStatement(toSql(head, args));
            try {
                bind(statement, args);
                statement.executeUpdateDelete();
            } finally {
                statement.close();
            }
        }
    }

    /**
     * Collects the columns and values of one row; values bind in order, value i to column i.
     */
    public static class Insert<T> {
        private final Class<T> model;
        private ColumnDef[] columns = new ColumnDef[0];
        private Object[] values = new Object[0];

        Insert(Class<T> model) {
            this.model = model;
        }

        public Insert<T> columns(ColumnDef... columns) {
            this.columns = columns;
            return this;
        }

        public Insert<T> values(Object... values) {
            this.values = values;
            return this;
        }

        public void execute(Filter filter) {
            StringBuilder sql = new StringBuilder("INSERT INTO ")
                    .append(FlowManager.getModelAdapter(model).getTableName()).append('(');
            for (int i = 0; i < columns.length; i++) {
                sql.append(i == 0 ? "" : ",").append(columns[i].getAlias().getQuoted());
            }
            sql.append(") VALUES (");
            // One placeholder per value; the values themselves reach SQLite only through bind.
            for (int i = 0; i < values.length; i++) {
                sql.append(i == 0 ? "?" : ",?");
            }
            SQLiteStatement statement = filter.compileStatement(sql.append(')').toString());
            try {
                List<Object> args = new ArrayList<>();
                java.util.Collections.addAll(args, values);
                bind(statement, args);
                statement.executeInsert();
            } finally {
                statement.close();
            }
        }
    }
}
