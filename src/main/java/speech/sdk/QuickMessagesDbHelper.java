/*
 * Creates and versions the SQLite database named "data", which holds one quickmessages table of
 * message text with a sort order.
 */
package speech.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class QuickMessagesDbHelper extends SQLiteOpenHelper {


    public QuickMessagesDbHelper(Context context) {

        super(context, "data", null, 4);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // New rows get quickmessage_order 100 unless a value is supplied.
        db.execSQL("create table quickmessages (_id integer primary key autoincrement, quickmessage_message text, quickmessage_order integer default 100);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it, so every stored quick message is
        // lost.
        db.execSQL("DROP TABLE IF EXISTS " + "quickmessages");
        onCreate(db);
    }

}
