/*
 * Serves one quickmessages table through three URI shapes matched to codes: the whole list (200),
 * one row by id (201) and a move-to-front request for one row (202). Rows carry a
 * quickmessage_order number. Insert gives a new row max+1 so it sorts last, and move-to-front
 * gives the row min-1 so it sorts first. List queries without a sort order use that number, then
 * _id. Each write notifies observers of the URI it was called with, and query cursors watch their
 * own URI.
 */
package com.torsazo.stream.sms;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import speech.sdk.QuickMessagesDbHelper;
import speech.sdk.SmsProvider;

public class SmsContentProvider extends ContentProvider {

    private QuickMessagesDbHelper dbHelper;

    /**
     * "#" matches digits only, so a path such as quickmessages/abc matches nothing and the calling
     * method throws.
     */
    private UriMatcher buildUriMatcher() {
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = SmsProvider.AUTHORITY;

        // Quick messages URIs
        matcher.addURI(authority,
                "quickmessages",
                200);
        matcher.addURI(authority,
                "quickmessages/#",
                201);
        matcher.addURI(authority,
                "quickmessages/updateorder/#",
                202);

        return matcher;
    }

    /**
     * Marked volatile so the unlocked first read in getUriMatcher sees a fully built matcher. The
     * lock makes sure it is built once.
     */
    private volatile UriMatcher uriMatcher;

    private UriMatcher getUriMatcher() {
        if (uriMatcher == null) {
            synchronized (SmsContentProvider.class) {
                if (uriMatcher == null) {
                    uriMatcher = buildUriMatcher();
                }
            }
        }
        return uriMatcher;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The list URI deletes by the caller's selection, where a null selection removes every
        // row. The item URI deletes by the id taken from the path.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = getUriMatcher().match(uri);
        int result = 0;
        switch (match) {
            case 200:
                result = db.delete("quickmessages", selection,
                        selectionArgs);
                break;

            case 201:
                result = db.delete("quickmessages",
                        "_id = ?",
                        new String[] {
                        SmsProvider.QuickMessages.getIdFromUri(uri)
                });
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Observers are notified even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    /**
     * Returns the MIME type of the specified Uri.
     */
    @Override
    public String getType(Uri uri) {
        // The move-to-front URI has no MIME type and throws here.
        final int match = getUriMatcher().match(uri);

        switch (match) {
            case 200:
                return "vnd.android.cursor.dir/vnd.quickmessage";
            case 201:
                return "vnd.android.cursor.item/vnd.quickmessage";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = getUriMatcher().match(uri);

        if (match == 200) {
            // Place new item at the end of the list,
            // i.e. with a larger order number than the items already in
            // list.
            int newOrderNumber = 100; // Starting number
            Cursor orderQuery = db.query(
                    "quickmessages",
                    new String[] {
                            "max(quickmessage_order)"
                    }, null, null, null, null, null);
            if (orderQuery != null && orderQuery.moveToFirst()) {
                newOrderNumber = orderQuery.getInt(0) + 1;
            }
            if (orderQuery != null) {
                orderQuery.close();
            }

            // This overwrites any order value the caller placed in values.
            values.put("quickmessage_order",
                    newOrderNumber);

            long rowId = db.insertOrThrow("quickmessages", null, values);
            Uri newMessageUri = SmsProvider.QuickMessages.buildItemUri(String.valueOf(rowId));

            if (rowId == -1) {
                return null;
            }
            getContext().getContentResolver().notifyChange(newMessageUri, null);
            return newMessageUri;
        }

        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    @Override
    public boolean onCreate() {
        final Context context = getContext();
        dbHelper = new QuickMessagesDbHelper(context);
        // A constructor never returns null, so this always reports success.
        return (dbHelper != null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        final SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final int match = getUriMatcher().match(uri);

        switch (match) {
            case 200:
                qBuilder.setTables("quickmessages");
                // Only the list URI gets this default order, and only when the caller passes none.
                if (sortOrder == null) {
                    sortOrder = "quickmessage_order, _id";
                }
                break;

            case 201:
                qBuilder.setTables("quickmessages");
                // The id from the path is written into the WHERE text directly and combined with
                // the caller's selection.
                qBuilder.appendWhere("_id = " +
                        SmsProvider.QuickMessages.getIdFromUri(uri));
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        final Cursor result = qBuilder.query(db, projection, selection, selectionArgs, null, null,
                sortOrder);
        // Cursors on the list URI also hear notifications from item and move-to-front URIs beneath
        // it, since a cursor's notification URI covers its descendants.
        result.setNotificationUri(getContext().getContentResolver(), uri);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = getUriMatcher().match(uri);

        int rowCount = 0;
        switch (match) {
            case 200:
                rowCount = db.update("quickmessages", values, selection,
                        selectionArgs);
                break;
            case 201:
                rowCount = db.update("quickmessages", values,
                        "_id = ?",
                        new String[] {
                            SmsProvider.QuickMessages.getIdFromUri(uri)
                });
                break;
            case 202:
                // Returns the number of rows moved, 0 or 1.
                rowCount = moveToFront(db, SmsProvider.QuickMessages.getIdFromUri(uri));
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return rowCount;
    }

    /**
     * Gives the row one less than the current minimum order, so it sorts first. Example: with
     * orders 5, 7 and 9, the row with 9 gets 4. When min-1 would be 0, as with orders 1 and 2,
     * every row is raised by 100 to 101 and 102, and the moved row then gets 100.
     */
    private int moveToFront(SQLiteDatabase db, String id) {
        // Determine current minimum order number
        Cursor cursor = db.query(
                "quickmessages",
                new String[] {
                    "min(quickmessage_order)"
                }, null, null, null, null, null);

        int count = 0;

        if (cursor != null && cursor.moveToFirst()) {
            int newOrderNumber = cursor.getInt(0) - 1;
            cursor.close();
            if (newOrderNumber == 0) {
                //We've hit the lower boundary
                // -> shift all the elements up to have some headroom
                db.execSQL("update quickmessages set quickmessage_order=quickmessage_order+100");
                newOrderNumber += 100;
            }
            ContentValues values = new ContentValues();
            values.put("quickmessage_order",
                    newOrderNumber);

            // If no row has this id, nothing moves and 0 is returned, though any shift above has
            // already been applied.
            count = db.update("quickmessages", values, "_id = ?",
                    new String[] {
                        id
                });
        }else if (cursor != null) {
            cursor.close();
        }

        return count;
    }

}
