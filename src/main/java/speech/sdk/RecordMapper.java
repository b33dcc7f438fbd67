/*
 * Maps each remaining cursor row into a fresh model through the adapter's loadFromCursor, keeping
 * cursor order.
 */
package speech.sdk;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads every row into a new model of the table.
 */
public class RecordMapper<T> implements Mapper<T> {
    @Override
    public List<T> map(BaseDao<T> dao, Cursor cursor) {
        List<T> list = new ArrayList<>(cursor.getCount());
        Cursor2 row = new Cursor2(cursor);
        // moveToNext starts from the cursor's current position, so a fresh cursor is read from its
        // first row.
        while (cursor.moveToNext()) {
            T model = dao.createNewModel();
            dao.loadFromCursor(row, model);
            list.add(model);
        }
        return list;
    }
}
