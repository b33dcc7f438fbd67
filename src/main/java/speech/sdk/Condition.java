package speech.sdk;

import java.util.List;

/**
 * A piece of a WHERE clause; its values go into args, one per '?' placeholder.
 */
public interface Condition {
    void appendTo(StringBuilder sql, List<Object> args);
}
