package speech.sdk;

import android.database.Cursor;

import java.util.List;

/**
 * Turns the rows of a query into models.
 */
public interface Mapper<T> {
    List<T> map(BaseDao<T> dao, Cursor cursor);
}
