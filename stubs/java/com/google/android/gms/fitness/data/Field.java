// Stand-in for Google Play services' com.google.android.gms.fitness.data.Field
// (play-services-fitness, not served by the Maven registry): the fields the app writes.
package com.google.android.gms.fitness.data;

public final class Field {
    public static final int FORMAT_INT32 = 1;
    public static final int FORMAT_FLOAT = 2;
    public static final int FORMAT_STRING = 3;

    public static final Field FIELD_STEPS = new Field("steps", FORMAT_INT32);
    public static final Field FIELD_BPM = new Field("bpm", FORMAT_FLOAT);
    public static final Field FIELD_DISTANCE = new Field("distance", FORMAT_FLOAT);
    public static final Field FIELD_CALORIES = new Field("calories", FORMAT_FLOAT);
    public static final Field FIELD_WEIGHT = new Field("weight", FORMAT_FLOAT);
    public static final Field FIELD_HEIGHT = new Field("height", FORMAT_FLOAT);
    /**
     * Play services stores the activity as FORMAT_INT32 and maps the string in setActivity to a
     * number; here it stays a string.
     */
    public static final Field FIELD_ACTIVITY = new Field("activity", FORMAT_STRING);
    public static final Field FIELD_LATITUDE = new Field("latitude", FORMAT_FLOAT);
    public static final Field FIELD_LONGITUDE = new Field("longitude", FORMAT_FLOAT);
    public static final Field FIELD_ACCURACY = new Field("accuracy", FORMAT_FLOAT);

    private final String name;
    private final int format;

    private Field(String name, int format) {
        this.name = name;
        this.format = format;
    }

    public String getName() {
        return name;
    }

    public int getFormat() {
        return format;
    }

    @Override
    public String toString() {
        return name;
    }
}
