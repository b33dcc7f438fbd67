/*
 * Immutable coordinate value: both fields are fixed at construction, so GeoUtil's conversions
 * build new points instead of changing one.
 */
package com.torsazo.wear.util;

/**
 * A latitude and longitude pair in degrees.
 */
public class GeoPoint {
    private final double lat;
    private final double lng;

    public GeoPoint(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * The same as the constructor, latitude first.
     */
    public static GeoPoint parseFromDouble(double lat, double lng) {
        return new GeoPoint(lat, lng);
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    @Override
    public String toString() {
        return "[lat=" + lat + ", lng=" + lng + "]";
    }
}
