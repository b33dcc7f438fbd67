/*
 * Sets up a database holder by filling the inherited typeConverters map with one converter for
 * each supported Java value type, then passes the holder to a DatabaseRegistrar. Because keys are
 * classes, related types each get their own entry: Calendar and GregorianCalendar, and the three
 * java.sql time types.
 */
package com.raizlabs.android.dbflow.config;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

import speech.sdk.BigDecimalConverter;
import speech.sdk.BigIntegerConverter;
import speech.sdk.BooleanConverter;
import speech.sdk.CalendarConverter;
import speech.sdk.CharacterConverter;
import speech.sdk.DatabaseHolder;
import speech.sdk.DatabaseRegistrar;
import speech.sdk.SqlDateConverter;
import speech.sdk.UtilDateConverter;
import speech.sdk.UuidConverter;

/**
 * Description: Generated database used to hold generated classes.
 */
public final class HealthCommonGeneratedDatabaseHolder extends DatabaseHolder {

    public HealthCommonGeneratedDatabaseHolder() {
        typeConverters.put(Boolean.class, new BooleanConverter());
        typeConverters.put(Character.class, new CharacterConverter());
        typeConverters.put(BigDecimal.class, new BigDecimalConverter());
        typeConverters.put(BigInteger.class, new BigIntegerConverter());
        // java.sql.Date, Time and Timestamp all map to SqlDateConverter, with a separate instance
        // for each key.
        typeConverters.put(Date.class, new SqlDateConverter());
        typeConverters.put(Time.class, new SqlDateConverter());
        typeConverters.put(Timestamp.class, new SqlDateConverter());
        typeConverters.put(Calendar.class, new CalendarConverter());
        typeConverters.put(GregorianCalendar.class, new CalendarConverter());
        typeConverters.put(java.util.Date.class, new UtilDateConverter());
        typeConverters.put(UUID.class, new UuidConverter());

        // Runs after the map is filled, so the registrar sees every converter. The registrar
        // object is not stored, so its effect must come from its constructor.
        new DatabaseRegistrar(this);
    }
}
