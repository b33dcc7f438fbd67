/*
 * Reads events and reminders from the Android calendar provider into maps of column name to value,
 * filters them, and serializes them to JSON with fastjson. On the read path, a query builds a
 * selection, each row goes through cursorToMap, the rows collect in buildDataMapList or
 * buildEventsFromCursor, and filterExpiredEvents drops finished events before serialization. On
 * the write path, applyChanges applies each event change and then each reminder change. A change
 * is written back only when the stored row still matches the change's old values. Every method is
 * static, and the only state passed between calls is the shared EventCompleteMessage, whose result
 * each applied change overwrites.
 */
package speech.sdk;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.torsazo.ticwear.apps.calendar.CalEvent;
import com.torsazo.ticwear.apps.calendar.CalendarSyncIntentService;
import com.torsazo.ticwear.apps.calendar.EventCompleteMessage;
import com.torsazo.ticwear.apps.calendar.EventRecurrence;
import com.torsazo.watch.TransmitionClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;

public class CalendarHelper {

    /**
     * The dtend bound is prepended at the time of each query, so every query compares dtend
     * against that moment. Recurring rows pass whatever their end, because their
     * expiry is decided later in filterExpiredEvents, and deleted rows are always excluded.
     */
    private static final String eventSelection = " or "
            + "rrule" + " is not null ) AND deleted == 0";

    /**
     * The selection is rebuilt on every call instead of being cached in a constant, so each query
     * compares dtend against the current time and never against the time the class was loaded.
     */
    private static String currentEventSelection() {
        return "( dtend > " + System.currentTimeMillis() + eventSelection;
    }

    /**
     * Returns null for a null cursor and otherwise a list, possibly empty. The caller still owns
     * the cursor and must close it. The loop also stops early if the cursor is closed while rows
     * remain.
     */
    private static List<Map<String, Object>> buildDataMapList(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>(cursor.getCount());
        while (!cursor.isClosed() && cursor.moveToNext()) {
            Map<String, Object> contentMap = new HashMap<String, Object>();
            contentMap = cursorToMap(cursor);
            if (contentMap != null) {
                if (contentMap.containsKey("duration") && contentMap.containsKey("dtend")) {
                    // a row with both a duration and an end time keeps only the duration
                    contentMap.remove("dtend");
                }

                lists.add(contentMap);
            }
        }
        if (Log.isLoggable("Calendarhelper", Log.DEBUG)) {
            Log.d("Calendarhelper", "DataMap lists size is :" + lists.size());
        }
        return lists;
    }

    /**
     * Reads the row at the cursor's current position, so the caller must already have moved onto a
     * row. Type codes 1 to 4 are Cursor's FIELD_TYPE_INTEGER, FLOAT, STRING and BLOB. A NULL
     * column (code 0) is left out of the map, so containsKey on the result also means the value is
     * non-null. Integer columns always arrive as Long, and later casts such as the one for
     * "minutes" depend on that.
     */
    public static Map<String, Object> cursorToMap(Cursor cursor) {
        Map<String, Object> contentMap = new HashMap<String, Object>();
        int i = 0;
        int count = cursor.getColumnCount();
        int type = 0;
        for (; i < count; i++) {
            type = cursor.getType(i);
            String key = cursor.getColumnName(i);
            switch (type) {
                case 1:
                    long longValue = cursor.getLong(i);
                    contentMap.put(key, longValue);
                    break;
                case 2:
                    float floatValue = cursor.getFloat(i);
                    contentMap.put(key, floatValue);
                    break;
                case 3:
                    String stringValue = cursor.getString(i);
                    contentMap.put(key, stringValue);
                    break;
                case 4:
                    byte[] bytes = cursor.getBlob(i);
                    contentMap.put(key, bytes);
                    break;
            }
        }
        return contentMap;
    }

    /**
     * Appends matching rows to the caller's list, starting from the cursor's current position. The
     * cursor is not closed here. Unlike buildDataMapList, this keeps both dtend and duration when
     * a row has both.
     */
    public static void buildEventsFromCursor(List<Map<String, Object>> list, Cursor cursor,
            boolean isGoogleGroup) {
        if (cursor == null || list == null) {
            Log.e("Calendarhelper", "buildEventsFromCursor: null cursor or null events list!");
            return;
        }
        if (cursor.getCount() == 0) {
            return;
        }
        while (cursor.moveToNext()) {
            Map<String, Object> eventMap = filterEventMap(cursor, isGoogleGroup);
            if (eventMap != null) {
                list.add(eventMap);
            }
        }

    }

    public static Map<String, Object> filterEventMap(Cursor cursor, boolean isGoogleGroup) {

        Map<String, Object> eventMap = cursorToMap(cursor);
        // Google group calendar events are skipped unless they are asked for
        if (eventMap.containsKey("organizer")
                && String.valueOf(eventMap.get("organizer"))
                        .contains("group.v.calendar.google.com") && !isGoogleGroup) {
            return null;
        }
        return eventMap;
    }

    /**
     * Nothing is sent when either the target name or the message is empty.
     */
    public static void sendTransmitMessage(String boudleName, String message) {
        if (TextUtils.isEmpty(boudleName) || TextUtils.isEmpty(message)) {
            return;
        }
        TransmitionClient.getInstance().sendMessage(boudleName, message);
    }

    /**
     * filterExpiredEvents always returns a list, even for a null input. A failed query therefore
     * serializes as "[]" rather than returning null.
     */
    public static String getEventsJson(ContentResolver contentResolver) {
        List<Map<String, Object>> lists = queryAllEvents(contentResolver);

        lists = filterExpiredEvents(lists);
        if (lists != null) {
            return JSON.toJSONString(lists);
        }
        return null;
    }

    /**
     * Returns a new list and leaves the input unchanged, and null entries are skipped. A recurring
     * row is kept unless its rule fails to parse, its UNTIL has passed, or its COUNT yields no
     * instances. A rule with neither UNTIL nor COUNT never expires here. A non-recurring row is
     * dropped only when its dtend is in the past.
     */
    public static List<Map<String, Object>> filterExpiredEvents(List<Map<String, Object>> lists) {
        long eventTime = -1;
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        EventRecurrence er = new EventRecurrence();
        String rrule = null;
        String timezone = null;
        if (lists != null && lists.size() > 0) {
            for (Map<String, Object> map : lists) {
                if (map == null) {
                    continue;
                }
                // Every row is added first and removed again if it proves expired, so each branch
                // below only has to decide on removal.
                result.add(map);
                if (map.containsKey("rrule")
                        && !TextUtils.isEmpty((String) (map.get("rrule")))) {
                    rrule = (String) map.get("rrule");
                    timezone = (String) map.get("eventTimezone");
                    if (!TextUtils.isEmpty(rrule)) {
                        try {
                            er.parse(rrule);
                        } catch (Exception e) {
                            // A row whose rrule cannot be parsed is treated as unusable and
                            // dropped.
                            result.remove(map);
                            DebugLogger.warn("Calendarhelper", "Parse error", e);
                            continue;
                        }
                        if (!TextUtils.isEmpty(er.until)) {
                            DebugLogger.warn("Calendarhelper", er.until);
                            Calendar recurDate = Calendar.getInstance(TimeZone
                                    .getTimeZone(timezone));
                            // The UNTIL value is read with this fixed UTC-style pattern,
                            // interpreted in UTC.
                            final SimpleDateFormat dateformat = new SimpleDateFormat(
                                    "yyyyMMdd'T'HHmmss'Z'");
                            dateformat.setCalendar(recurDate);
                            dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            try {
                                recurDate.setTime(dateformat.parse(er.until));
                            } catch (ParseException e) {
                                // A date-only UNTIL is parsed as midnight in the event's own
                                // timezone. It is then moved one day forward, so the event counts
                                // as live through the whole of its last day.
                                try {
                                    SimpleDateFormat dayformat = new SimpleDateFormat("yyyyMMdd");
                                    dayformat.setTimeZone(TimeZone.getTimeZone(timezone));
                                    recurDate.setTime(dayformat.parse(er.until));
                                    recurDate.add(Calendar.DATE, 1);
                                } catch (ParseException pe) {
                                    pe.printStackTrace();
                                }
                            }
                            if (recurDate.getTime().getTime() < System.currentTimeMillis()) {
                                result.remove(map);
                            }

                        } else if (er.count > 0) {
                            // A COUNT-limited rule is dropped only when RecurrenceHelper reports
                            // zero instances for it.
                            int totalCounts = RecurrenceHelper.countInstances(er);
                            if (totalCounts == 0) {
                                result.remove(map);
                            }
                        }

                    }

                } else {
                    // Rows without dtend are kept. These include duration-only rows, whose dtend
                    // buildDataMapList removes.
                    if (map.containsKey("dtend")) {
                        eventTime = getLongValue(map, "dtend");

                        // The positive check skips the -1 that getLongValue returns for a missing
                        // or unusable value.
                        if (eventTime > 0 && eventTime < System.currentTimeMillis()) {
                            result.remove(map);
                        }
                    }
                }

            }
        }
        return result;
    }

    public static List<Map<String, Object>> queryAllEvents(ContentResolver resolver) {
        // Uses the fixed event projection and the time-bounded selection, so deleted rows and past
        // non-recurring rows are already excluded by the provider.
        return queryEvents(resolver, CalEvent.EVENT_PROJECTION, currentEventSelection());
    }

    /**
     * A null projection makes the provider return all columns.
     */
    public static List<Map<String, Object>> queryEventsWithProjection(ContentResolver resolver,
            String[] projection) {
        return queryEvents(resolver, projection, currentEventSelection());
    }

    /**
     * Returns null on any failure, including a null cursor or any exception during the query or
     * the mapping. An empty list means the query succeeded but found no rows. The cursor is closed
     * in finally even when mapping throws.
     */
    public static List<Map<String, Object>> queryEvents(ContentResolver resolver,
            String[] projection, String selection) {
        Cursor cursor = null;
        if (Log.isLoggable("Calendarhelper", Log.DEBUG)) {
            Log.d("Calendarhelper", "get event instances into Datamap lists.");
        }
        try {
            cursor = resolver.query(CalendarContract.Events.CONTENT_URI, projection,
                    selection, null, null);
            if (cursor != null) {
                try {
                    List<Map<String, Object>> lists = buildDataMapList(cursor);
                    return lists;
                } finally {
                    cursor.close();
                }
            } else {
                Log.e("Calendarhelper",
                        "query calendar contract event failed. mCursor is null.");
                return null;
            }
        } catch (Exception e) {
            DebugLogger.warn("Calendarhelper", "Query calendar data error", e);
            return null;
        }
    }

    /**
     * Returns -1 as a sentinel for a null map, an empty key, or a value that is neither a Long nor
     * a String. A non-numeric String throws NumberFormatException to the caller.
     */
    private static long getLongValue(Map<String, Object> map, String key) {
        if (map == null || TextUtils.isEmpty(key)) {
            return -1;
        }
        Object obj = map.get(key);
        if (obj instanceof Long) {
            return (Long) obj;
        } else if (obj instanceof String) {
            return Long.parseLong((String) obj);
        }
        return -1;
    }

    /**
     * Returns null both when the query fails and when no reminders match.
     */
    public static String getRemindersJson(ContentResolver contentResolver, List<String> eventIds) {
        List<Map<String, Object>> lists = queryRemindersByEventIds(contentResolver, eventIds);
        if (lists != null && !lists.isEmpty()) {
            return JSON.toJSONString(lists);
        }
        return null;
    }

    public static List<Map<String, Object>> queryRemindersByEventIds(ContentResolver resolver,
            List<String> eventIds) {
        Cursor cursor = null;
        if (Log.isLoggable("Calendarhelper", Log.DEBUG)) {
            Log.d("Calendarhelper", "get event into Datamap lists.");
        }
        // Builds one placeholder per id and binds the ids as arguments, not as SQL text. For three
        // ids the selection becomes "event_id in ( ? , ? , ? )". eventIds must be non-null because
        // its size is read directly.
        String ids = "";
        String[] selectionArgs = new String[eventIds.size()];
        for (int i = 0; i < eventIds.size(); i++) {
            selectionArgs[i] = String.valueOf(eventIds.get(i));
            if (i == 0) {
                ids += "?";
            } else {
                ids += " , ?";
            }
        }
        try {
            String selection = "event_id in ( " + ids + " )";
            cursor = resolver.query(CalendarContract.Reminders.CONTENT_URI, null, selection,
                    selectionArgs, null);
            if (cursor != null) {
                try {
                    return buildDataMapList(cursor);
                } finally {
                    cursor.close();
                }
            }
            Log.e("Calendarhelper",
                    "query calendar contract reminder failed. mCursor is null.");
            return null;
        } catch (IllegalArgumentException iae) {
            Log.e("Calendarhelper", iae.getMessage(), iae);
            return null;
        }
    }

    /**
     * Returns null for a null context or a non-positive id. Otherwise it returns a list, which is
     * empty when no row matches or the cursor is null. A query exception propagates, and the
     * cursor is still closed in finally.
     */
    public static List<Map<String, Object>> getEventById(Context context, long eventId) {
        if (context == null || eventId <= 0) {
            return null;
        }
        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
        Cursor cur = null;
        ContentResolver cr = context.getContentResolver();
        List<Map<String, Object>> list = null;
        try {
            cur = cr.query(uri, null, null, null, null);
            list = new ArrayList<Map<String, Object>>();
            // Passing true keeps Google group calendar events, so a lookup by explicit id is never
            // filtered out.
            buildEventsFromCursor(list, cur, true);
            for (int i = 0; i < list.size(); i++) {
                Map<String, Object> map = list.get(i);
                if (map != null) {
                    Set<Entry<String, Object>> entrys = map.entrySet();
                    Iterator<Entry<String, Object>> iterator = entrys.iterator();
                    while (iterator.hasNext()) {
                        Entry<String, Object> e = iterator.next();
                        DebugLogger.debug("Calendarhelper",
                                "Key = " + e.getKey() + ", Value = " + e.getValue());
                    }
                }
            }
        } finally {

            if (cur != null) {
                cur.close();
            }
        }

        return list;
    }

    /**
     * Looks up one reminder row by id. It returns null only for a null context or a non-positive
     * id, and an empty list when nothing matches.
     */
    public static List<Map<String, Object>> getReminderById(Context context, int reminderId) {
        if (context == null || reminderId <= 0) {
            return null;
        }
        Cursor cur = null;
        ContentResolver cr = context.getContentResolver();
        List<Map<String, Object>> list = null;
        try {
            list = new ArrayList<Map<String, Object>>();
            Uri uri = Uri.parse("content://com.android.calendar/reminders");
            // The id is an int, so it goes straight into the selection as a number.
            String selection = CalendarContract.Reminders._ID + " = " + reminderId;
            cur = cr.query(uri, null, selection, null, null, null);
            buildEventsFromCursor(list, cur, false);
            DebugLogger.debug("Calendarhelper", list.size() + "");
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return list;
    }

    /**
     * Moves one event to new times, but only if the stored row still has the change's old start
     * and end. Otherwise the result is 0 and nothing is written. An event that no longer exists
     * also sets 0 and starts CalendarSyncIntentService for a resync.
     */
    private static void applyEventChange(Context context, EventCompleteMessage message,
            EventChangeSet.EventChange change) {
        if (change == null) {
            return;
        }
        List<Map<String, Object>> lists = getEventById(context, change.eventId);
        if (lists == null || lists.size() <= 0) {
            message.setResult(0);

            Intent syncIntent = new Intent(context, CalendarSyncIntentService.class);
            context.startService(syncIntent);
            return;
        }
        Map<String, Object> map = lists.get(0);
        if (map == null) {
            return;
        }

        // get old event timestamp;
        long startTime = change.lastStartTime;
        long endTime = change.lastEndTime;
        // Durations in this method are in seconds, while all times are in milliseconds.
        long duration = (endTime - startTime) / 1000;
        if (!TextUtils.isEmpty(change.lastDuration)) {
            String dur = change.lastDuration;
            if (!TextUtils.isEmpty(dur) && dur.length() > 0) {
                // Strips the first and last characters of an ISO-style duration, so "P3600S"
                // yields "3600". A value that is not all digits after stripping leaves the
                // duration computed from the times.
                String dtt = dur.substring(1, dur.length() - 1);
                if (!TextUtils.isEmpty(dtt) && TextUtils.isDigitsOnly(dtt)) {
                    duration = Long.parseLong(dtt);
                }
            }
        }
        // When the old end is 0, the end is derived from the duration. For example, with a start
        // of 1000000, an end of 0 and "P3600S", the duration becomes 3600 and the end becomes
        // 4600000.
        if (endTime == 0) {
            endTime = startTime + duration * 1000;
        }
        // get new timestamp;
        long nStartTime = change.updateStartTime;
        long nEndTime = change.updateEndTime;

        // The new duration is also in seconds. For example, a new start of 2000000 and a new end
        // of 9200000 give 7200.
        long nDuration = (nEndTime - nStartTime) / 1000;
        String mEventDuration = "";
        long oDuration = 0;
        long fDtStart = 0;
        long fDtEnd = 0;
        long rDuration = 0;

        if (map.containsKey("duration")) {
            mEventDuration = (String) map.get("duration");
            if (!TextUtils.isEmpty(mEventDuration) && mEventDuration.length() > 0) {
                String rest = mEventDuration.substring(1, mEventDuration.length() - 1);
                if (!TextUtils.isEmpty(rest) && TextUtils.isDigitsOnly(rest)) {
                    oDuration = Long.parseLong(rest);
                }
            }
        }

        if (map.containsKey("dtstart")) {
            Object o = map.get("dtstart");
            if (o instanceof java.lang.String) {
                fDtStart = Long.parseLong((String) map.get("dtstart"));
            } else if (o instanceof java.lang.Long) {
                fDtStart = (Long) map.get("dtstart");
            }
        }

        if (map.containsKey("dtend")) {
            Object o = map.get("dtend");
            if (o instanceof java.lang.String) {
                fDtEnd = Long.parseLong((String) map.get("dtend"));
            } else if (o instanceof java.lang.Long) {
                fDtEnd = (Long) map.get("dtend");
            }
        } else if (oDuration > 0) {
            // A stored row with no dtend gets its end from dtstart plus its own duration, so it
            // can still be compared with the old end.
            fDtEnd = fDtStart + oDuration * 1000;
        }

        // rDuration is the stored length of the event in seconds, and it is positive only when the
        // stored end comes after the stored start.
        rDuration = (fDtEnd - fDtStart) / 1000;

        // the stored event no longer matches the old values, or nothing has changed
        if (fDtStart != startTime || fDtEnd != endTime || (nStartTime == startTime
                && nDuration == duration)) {
            message.setResult(0);
            return;
        }
        // From here on the stored row is known to match the old values, and either the start or
        // the duration differs.
        ContentValues values = new ContentValues();

        if (startTime != nStartTime) {
            values.put("dtstart", nStartTime);
        }

        String rule = "";
        if (map.containsKey("rrule")) {
            rule = (String) map.get("rrule");
        }
        String sDuration = "";

        // The new length is written as a seconds duration, so 7200 seconds becomes "P7200S". This
        // happens only when the stored event had a positive length.
        if (rDuration > 0) {
            sDuration = "P" + nDuration + "S";
        }

        if (endTime != nEndTime) {
            values.put("dtend", nEndTime);
        }

        // A recurring event keeps its rrule and is stored with a duration and a null dtend, as the
        // calendar provider expects for rows with an rrule. A single event just gets its new end.
        if (!TextUtils.isEmpty(rule)) {
            values.put("rrule", rule);
            if (rDuration > 0) {
                values.put("duration", sDuration);
            }
            values.put("dtend", (Long) null);
        } else {
            values.put("dtend", nEndTime);
        }

        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, change.eventId);
        int count = context.getContentResolver().update(uri, values, null, null);
        DebugLogger.info("Calendarhelper", "Event Updated " + count + " calendar entry.");
        // Every applied change overwrites the message's result, so after a batch it holds the
        // outcome of the last change that set one.
        message.setResult(count);

    }

    /**
     * Sets the reminder to updateMinutes only when the stored value still equals lastMinutes. A
     * missing reminder, a mismatch, or a value that already equals the target returns without
     * touching the message's result.
     */
    private static void applyReminderChange(Context context, EventCompleteMessage message,
            EventChangeSet.ReminderChange change) {
        int reminderId = change.reminderId;
        int lastMinutes = change.lastMinutes;
        int updateMinutes = change.updateMinutes;
        // get old event reminder;
        List<Map<String, Object>> lists = getReminderById(context, reminderId);
        if (lists == null || lists.size() <= 0) {
            return;
        }
        Map<String, Object> map = lists.get(0);
        if (map == null) {
            return;
        }
        long fMinutes = 0;
        if (map.containsKey("minutes")) {
            // The cast holds because cursorToMap stores integer columns as Long.
            fMinutes = (Long) map.get("minutes");
        }

        // A stored value that differs from lastMinutes means the reminder changed elsewhere, and a
        // value equal to updateMinutes means there is nothing to write.
        if (fMinutes != lastMinutes || fMinutes == updateMinutes) {
            return;
        }

        Uri uri = Uri.parse("content://com.android.calendar/reminders");
        ContentValues values = new ContentValues();
        values.put("minutes", updateMinutes);
        String selection = CalendarContract.Reminders._ID + " = " + reminderId;
        int count = context.getContentResolver().update(uri, values, selection, null);
        DebugLogger.info("Calendarhelper", "Reminder Updated " + count + " calendar entry.");
        message.setResult(count);
    }

    /**
     * Applies all event changes first and then all reminder changes, sharing one message. A null
     * change set or an empty list is skipped.
     */
    public static void applyChanges(Context context, EventCompleteMessage message,
            EventChangeSet changes) {
        // apply event and reminder changes
        if (changes == null) {
            return;
        }
        List<EventChangeSet.EventChange> eventChanges = changes.getEventChanges();
        List<EventChangeSet.ReminderChange> reminderChanges = changes.getReminderChanges();
        applyEventChanges(context, message, eventChanges);
        applyReminderChanges(context, message, reminderChanges);

    }

    private static void applyEventChanges(Context context, EventCompleteMessage message,
            List<EventChangeSet.EventChange> eventChanges) {
        if (eventChanges == null || eventChanges.isEmpty()) {
            return;
        }
        for (EventChangeSet.EventChange eventChange : eventChanges) {
            applyEventChange(context, message, eventChange);
        }
    }

    private static void applyReminderChanges(Context context, EventCompleteMessage message,
            List<EventChangeSet.ReminderChange> reminderChanges) {
        if (reminderChanges == null || reminderChanges.isEmpty()) {
            return;
        }
        for (EventChangeSet.ReminderChange change : reminderChanges) {
            applyReminderChange(context, message, change);
        }
    }

    public static List<String> getAlarmedEventIds(Context context) {
        // Reads all columns with the same time-bounded selection as queryAllEvents. No expiry
        // filtering by UNTIL or COUNT is applied here.
        List<Map<String, Object>> list = queryEventsWithProjection(context.getContentResolver(),
                null);
        // Returns null when the query fails or finds nothing. Otherwise it returns a list, which
        // may be empty when no row has an alarm.
        if (list == null || list.isEmpty()) {
            return null;
        }
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {

            Map m = list.get(i);
            if (m != null && m.containsKey("hasAlarm")) {
                String hasAlarmStr = "";
                Object o = m.get("hasAlarm");
                if (o == null) {
                    continue;
                }
                if (o instanceof String) {
                    hasAlarmStr = (String) o;
                } else if (o instanceof Integer) {
                    hasAlarmStr = String.valueOf(o);
                } else if (o instanceof Long) {
                    hasAlarmStr = String.valueOf(o);
                }
                if ("1".equals(hasAlarmStr)) {
                    // _id comes from the row itself, so the returned ids are the events' provider
                    // ids as strings.
                    ids.add(m.get("_id").toString());
                }
            }
        }
        return ids;
    }
}
