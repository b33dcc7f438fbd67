// Stand-in for Google Play services' com.google.android.gms.fitness.data.Value (not served).
package com.google.android.gms.fitness.data;

public final class Value {
    private final int format;
    private Object value;

    Value(int format) {
        this.format = format;
    }

    /**
     * No setter or reader checks the field's format here. asInt on a float value truncates it
     * instead of throwing IllegalStateException as Play services does.
     */
    public void setInt(int value) {
        this.value = value;
    }

    public void setFloat(float value) {
        this.value = value;
    }

    public void setActivity(String activity) {
        this.value = activity;
    }

    public int asInt() {
        return ((Number) value).intValue();
    }

    public float asFloat() {
        return ((Number) value).floatValue();
    }

    public String asActivity() {
        return (String) value;
    }

    public int getFormat() {
        return format;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
