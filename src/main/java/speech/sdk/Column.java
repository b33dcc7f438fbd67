/*
 * Builds WHERE conditions on one column. Each method returns a Condition that appends the column's
 * quoted alias, an operator and '?' placeholders, and adds the values to args in placeholder
 * order.
 */
package speech.sdk;

import java.util.Collection;

/**
 * A column of the table that maps the given model class.
 */
public class Column<T> implements ColumnDef {
    private final Class<?> table;
    private final NameAlias alias;

    public Column(Class<?> table, String name) {
        this.table = table;
        this.alias = new NameAlias(name);
    }

    @Override
    public NameAlias getAlias() {
        return alias;
    }

    public Condition eq(T value) {
        return compare("=", value);
    }

    public Condition notEq(T value) {
        return compare("!=", value);
    }

    public Condition greaterThan(T value) {
        return compare(">", value);
    }

    public Condition greaterThanOrEq(T value) {
        return compare(">=", value);
    }

    public Condition lessThan(T value) {
        return compare("<", value);
    }

    public Between between(T low) {
        return new Between(low);
    }

    public Condition in(Collection<? extends T> values) {
        // One placeholder per value: for values 1, 2, 3 it appends IN (?,?,?) and adds three args;
        // an empty collection gives IN ().
        return (sql, args) -> {
            sql.append(alias.getQuoted()).append(" IN (");
            int i = 0;
            for (T value : values) {
                sql.append(i++ == 0 ? "?" : ",?");
                args.add(value);
            }
            sql.append(')');
        };
    }

    private Condition compare(String operator, T value) {
        // For eq(5) on a column named age this appends the quoted age, then =?, and adds 5 to
        // args.
        return (sql, args) -> {
            sql.append(alias.getQuoted()).append(operator).append('?');
            args.add(value);
        };
    }

    public class Between {
        private final T low;

        Between(T low) {
            this.low = low;
        }

        /**
         * Used as between(low).and(high); low is added before high to match the two placeholders
         * in order.
         */
        public Condition and(T high) {
            return (sql, args) -> {
                sql.append(alias.getQuoted()).append(" BETWEEN ? AND ?");
                args.add(low);
                args.add(high);
            };
        }
    }
}
