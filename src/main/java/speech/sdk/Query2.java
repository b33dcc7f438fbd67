/*
 * Collects conditions and renders them as one parenthesized AND group, so a whole group can be
 * added as a condition of another Query2; create and newGroup both give an empty group.
 */
package speech.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of conditions joined with AND.
 */
public class Query2 implements Condition {
    private final List<Condition> conditions = new ArrayList<>();

    public static Query2 create() {
        return new Query2();
    }

    public static Query2 newGroup() {
        return new Query2();
    }

    public Query2 and(Condition condition) {
        conditions.add(condition);
        return this;
    }

    @Override
    public void appendTo(StringBuilder sql, List<Object> args) {
        // The parentheses keep the group's precedence when it is nested; an empty group renders as
        // "()".
        sql.append('(');
        for (int i = 0; i < conditions.size(); i++) {
            if (i > 0) {
                sql.append(" AND ");
            }
            conditions.get(i).appendTo(sql, args);
        }
        sql.append(')');
    }
}
