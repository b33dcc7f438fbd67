/*
 * Copies a call record to and from a DataMap under four fixed keys; the key strings are the
 * contract with the other side, so renaming one on a single side breaks decoding.
 */
package com.torsazo.wear.contacts;

import speech.sdk.DataMap;

/**
 * A recent call as the watch keeps it: number, call type (CallLog.Calls.TYPE), time and the cached
 * name.
 */
public class CallsRecord {
    private static final String KEY_NUMBER = "number";
    private static final String KEY_TYPE = "type";
    private static final String KEY_DATE = "date";
    private static final String KEY_NAME = "name";

    public String number;
    public int type;
    public long date;
    public String name;

    public static void encodeToDataMap(CallsRecord record, DataMap dataMap) {
        dataMap.putString(KEY_NUMBER, record.number);
        dataMap.putInt(KEY_TYPE, record.type);
        dataMap.putLong(KEY_DATE, record.date);
        dataMap.putString(KEY_NAME, record.name);
    }

    /**
     * Reads the same four keys that encodeToDataMap writes; a field whose key is absent gets
     * whatever the DataMap returns for a missing key.
     */
    public static CallsRecord decodeFromDataMap(DataMap dataMap) {
        CallsRecord record = new CallsRecord();
        record.number = dataMap.getString(KEY_NUMBER);
        record.type = dataMap.getInt(KEY_TYPE);
        record.date = dataMap.getLong(KEY_DATE);
        record.name = dataMap.getString(KEY_NAME);
        return record;
    }
}
